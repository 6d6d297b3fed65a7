/*
 * Robolectric tests of the image picker opened from the profile edit screen. Each test taps a
 * source in the picker, answers the activity result the picker started, and checks the path the
 * host ends up with in imageUri. A gallery pick is copied into the images folder, and a camera
 * capture is written to a file behind the app's provider uri. A cancel leaves imageUri empty, and
 * in every case the picker removes itself. The assertions run only after the main looper has
 * idled.
 */
package com.fensatia.imagePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.fensatia.R
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.signIn
import com.fensatia.ui.EditProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImagePickerTest {

    /**
     * Kept alongside host so the recreation test can rebuild the activity and fetch the new
     * instance.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<EditProfileActivity>
    private lateinit var host: EditProfileActivity
    private lateinit var picker: ImagePickerFragment

    @Before
    fun setUp() {
        freshApp()
        signIn()
        screen = Robolectric.buildActivity(EditProfileActivity::class.java).setup()
        host = screen.get()
        host.findViewById<View>(R.id.img_profile).performClick()
        ShadowLooper.idleMainLooper()
        // Tapping the profile image adds the picker under its tag. The idle lets that transaction
        // commit before the lookup.
        picker = host.supportFragmentManager.findFragmentByTag(ImagePickerFragment.TAG) as ImagePickerFragment
    }

    /**
     * ImageConst.instance is asserted non-null, so it has to be set up by the time a test calls
     * this.
     */
    private fun imagesFolder() = File(ImageConst.instance!!.STORAGE_DIRECTORY_PATH)

    @Test
    fun aGalleryPickIsCopiedIntoTheImagesFolderAndHandedBack() {
        picker.requireView().findViewById<View>(R.id.ll_gallary).performClick()
        val source = File.createTempFile("holiday", ".jpg").apply { writeBytes(byteArrayOf(7, 7, 7, 7)) }
        val request = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        ShadowLooper.idleMainLooper()

        val copy = File(host.imageUri)
        // The source held four bytes, so a length of 4 shows the copy arrived whole. Canonical
        // paths are compared so different spellings of the same folder still match.
        assertEquals(imagesFolder().canonicalPath, copy.parentFile!!.canonicalPath)
        assertTrue(copy.name.startsWith("CRED_IMG_") && copy.name.endsWith(".jpg"))
        assertEquals(4, copy.length())
        assertFalse(picker.isAdded)
    }

    @Test
    fun aCameraCaptureIsWrittenThroughTheFileProvider() {
        picker.requireView().findViewById<View>(R.id.ll_camera).performClick()
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The capture is written to the uri passed in EXTRA_OUTPUT. That is why the result intent
        // is null and the picker has to read the file it named.
        val target = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.fensatia.provider", target.authority)
        // the camera app writes its capture to the file behind the provider's uri
        File(imagesFolder(), target.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()

        assertTrue(host.imageUri.startsWith(imagesFolder().path))
        assertEquals(3, File(host.imageUri).length())
        assertFalse(picker.isAdded)
    }

    @Test
    fun aCaptureTakenWhileTheScreenIsRecreatedIsStillHandedBack() {
        picker.requireView().findViewById<View>(R.id.ll_camera).performClick()
        // Started activities are drained until the capture request turns up, skipping any other
        // launch queued before it.
        val request = generateSequence { shadowOf(host).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val target = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        screen.recreate()
        val again = screen.get()
        File(imagesFolder(), target.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // The result goes to the new activity's registry under the request code of the first
        // launch. For imageUri to be set, the picker's result handling has to be attached again
        // after recreation.
        again.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertEquals(3, File(again.imageUri).length())
    }

    @Test
    fun cancellingClosesThePickerWithoutAnImage() {
        picker.requireView().findViewById<View>(R.id.ll_gallary).performClick()
        val request = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // Waits for the removal to happen rather than idling just once.
        idleUntil { !picker.isAdded }
        assertEquals("", host.imageUri)
    }
}
