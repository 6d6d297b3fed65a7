/*
 * Robolectric tests of the account creation screen. One test walks through the form checks one
 * field at a time and expects the first failing check's message, read at once without waiting. The
 * other tests register, wait for the screen to finish, and then check the stored profile and the
 * next screen with its flags. The picture test goes through the image picker's gallery path. It
 * expects the stored image to become a /media/profiles/ path after registration.
 */
package com.fensatia.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.fensatia.R
import com.fensatia.click
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.nextActivity
import com.fensatia.type
import com.fensatia.uniqueEmail
import com.fensatia.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateAccountTest {

    private lateinit var activity: CreateAccountActivity

    @Before
    fun setUp() {
        freshApp()
        activity = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        // Sets a known ANDROID_ID in the secure settings before any test submits the form.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    private fun fill(name: String, email: String, password: String, confirm: String) {
        activity.type(R.id.et_user_name, name)
        activity.type(R.id.et_email, email)
        activity.type(R.id.et_password, password)
        activity.type(R.id.et_confirm_password, confirm)
    }

    /**
     * Asserts right after the click with no idle, so each of these checks has to show its message
     * synchronously.
     */
    private fun submitAndExpect(message: Int) {
        activity.click(R.id.btn_sign_in)
        assertEquals(activity.getString(message), latestMessage())
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun checkChainReportsTheFirstFailure() {
        // Each step fills one more field. "ann@" fails the email format, and a matching "12345"
        // fails the minimum length. "123456" passes the length check only to fail the mismatch
        // with "123457".
        fill("", "", "", "")
        submitAndExpect(R.string.please_fill_name)
        fill("Ann", "", "", "")
        submitAndExpect(R.string.please_fill_email)
        fill("Ann", "ann@", "", "")
        submitAndExpect(R.string.please_fill_valid_email)
        fill("Ann", "ann@test.co", "", "")
        submitAndExpect(R.string.please_fill_password)
        fill("Ann", "ann@test.co", "12345", "")
        submitAndExpect(R.string.please_fill_confirm_password)
        fill("Ann", "ann@test.co", "12345", "12345")
        submitAndExpect(R.string.pass_minimum_length)
        fill("Ann", "ann@test.co", "123456", "123457")
        submitAndExpect(R.string.pass_confirm_pass_do_not_match)
    }

    @Test
    fun registersWithoutPictureAndOpensIntroInANewTask() {
        val email = uniqueEmail()
        fill("Ann", email, "secret1", "secret1")
        activity.click(R.id.btn_sign_in)
        idleUntil { activity.isFinishing }

        val intro = shadowOf(activity).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        // The intro screen is started with the FLAG_ACTIVITY_CLEAR_TASK bit set. With no picture
        // chosen, the stored image stays empty.
        assertTrue(intro.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(email, PreferenceHelper.getInstance().userMail)
        assertEquals("", PreferenceHelper.getInstance().userImage)
    }

    @Test
    fun registersWithAPictureFromTheGallery() {
        activity.click(R.id.img_profile)
        idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        // The picker is the only fragment at this point, so it is reached by index once added.
        activity.supportFragmentManager.fragments[0].requireView().findViewById<View>(R.id.ll_gallary).performClick()
        val picked = File.createTempFile("face", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The gallery result is handled without idling, and imageUrl then points at a copy in the
        // FensaTia images folder.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(activity.imageUrl.contains("/FensaTia/Images/CRED_IMG_"))

        fill("Ann", uniqueEmail(), "secret1", "secret1")
        activity.click(R.id.btn_sign_in)
        idleUntil { activity.isFinishing }
        // After registration, the stored image is a /media/profiles/ path rather than the local
        // copy's path.
        assertTrue(PreferenceHelper.getInstance().userImage!!.startsWith("/media/profiles/"))
    }

    @Test
    fun backLeadsToSignInAndTermsOpenTheTermsPage() {
        activity.click(R.id.tv_terms)
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        // The terms link opens as an ACTION_VIEW intent to the terms page. Back starts
        // SignInActivity and finishes this screen.
        assertTrue(terms.data.toString().endsWith("/terms-and-conditions/"))
        activity.click(R.id.ic_back)
        assertEquals(SignInActivity::class.java.name, nextActivity(activity))
        assertTrue(activity.isFinishing)
    }
}
