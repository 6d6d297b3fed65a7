/*
 * Checks EditProfileActivity after a fresh sign-in. The name field is required, and a submitted
 * name is trimmed. The profile the server returns is stored in PreferenceHelper, and a picked
 * image is sent along, so the stored image path ends with its file name. The success tests wait
 * for the activity to finish, which the completed update leads to.
 */
package com.fensatia.ui

import com.fensatia.R
import com.fensatia.click
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.signIn
import com.fensatia.type
import com.fensatia.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {

    private lateinit var activity: EditProfileActivity

    @Before
    fun setUp() {
        freshApp()
        signIn()
        activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
    }

    @Test
    fun anEmptyNameIsRefused() {
        // An empty name is refused before any request: the message shows and the activity stays
        // open.
        activity.type(R.id.et_user_name, "")
        activity.click(R.id.btn_edit_profile)
        assertEquals(activity.getString(R.string.please_fill_user_name), latestMessage())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun updateWithoutPictureStoresTheServersProfile() {
        // Surrounding spaces are trimmed, so the stored name is 'Nomsa'. With no picture, the
        // stored image stays empty.
        activity.type(R.id.et_user_name, "  Nomsa  ")
        activity.click(R.id.btn_edit_profile)
        idleUntil { activity.isFinishing }
        assertEquals("Nomsa", PreferenceHelper.getInstance().userName)
        assertEquals("", PreferenceHelper.getInstance().userImage)
    }

    @Test
    fun updateWithANewPicture() {
        val picture = File.createTempFile("face", ".jpg").apply { writeBytes(byteArrayOf(9, 9, 9)) }
        // Passes the file through the same callback a camera capture uses, with REQ_CAPTURE as the
        // request code.
        activity.onImageSelected(activity.REQ_CAPTURE, picture.path, picture.name)
        activity.click(R.id.btn_edit_profile)
        idleUntil { activity.isFinishing }
        assertTrue(PreferenceHelper.getInstance().userImage!!.endsWith(picture.name))
    }
}
