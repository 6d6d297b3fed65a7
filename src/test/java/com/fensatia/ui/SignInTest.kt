/*
 * Tests SignInActivity. Field checks run in order and show their messages at once. A valid sign-in
 * then waits for the server and must leave the session stored in PreferenceHelper, the account's
 * books saved, and IntroActivity started. A refused sign-in shows the server's text, starts
 * nothing and leaves the login flag false. Each test sets a fixed ANDROID_ID before signing in.
 */
package com.fensatia.ui

import android.provider.Settings
import com.fensatia.R
import com.fensatia.StandIn
import com.fensatia.click
import com.fensatia.storedBooks
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.nextActivity
import com.fensatia.type
import com.fensatia.uniqueEmail
import com.fensatia.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun signInStoresProfileAndBooksThenOpensIntro() {
        val email = uniqueEmail()
        // Registers the account before the activity is built, so the sign-in below is accepted.
        StandIn.account(email, "secret1", 1)
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")

        activity.click(R.id.btn_sign_in)
        // The checks run in order: email present, email valid, password present.
        assertEquals(activity.getString(R.string.please_fill_email), latestMessage())
        activity.type(R.id.et_user_name, "reader@")
        activity.click(R.id.btn_sign_in)
        assertEquals(activity.getString(R.string.please_fill_valid_email), latestMessage())
        activity.type(R.id.et_user_name, email)
        activity.click(R.id.btn_sign_in)
        assertEquals(activity.getString(R.string.please_fill_password), latestMessage())

        // Both fields are set again before the real attempt.
        activity.type(R.id.et_user_name, email)
        activity.type(R.id.et_password, "secret1")
        activity.click(R.id.btn_sign_in)
        idleUntil { activity.isFinishing }

        assertEquals(IntroActivity::class.java.name, nextActivity(activity))
        val prefs = PreferenceHelper.getInstance()
        assertTrue(prefs.isLogin!!)
        assertEquals(email, prefs.userMail)
        // The saved token must match the one inside the profile the server returned.
        assertEquals(prefs.profileResponse!!.token, prefs.authToken)
        assertEquals(8, storedBooks().size)
    }

    @Test
    fun serverRefusalShowsItsMessageAndStaysSignedOut() {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        activity.type(R.id.et_user_name, uniqueEmail())
        activity.type(R.id.et_password, "wrong")
        activity.click(R.id.btn_sign_in)
        idleUntil { latestMessage() != null }

        assertEquals("Invalid email or password.", latestMessage())
        // No activity was started, so nextActivity yields null.
        assertNull(nextActivity(activity))
        assertTrue(!PreferenceHelper.getInstance().isLogin!!)
    }
}
