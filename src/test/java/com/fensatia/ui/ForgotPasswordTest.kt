/*
 * Tests ForgotPasswordActivity. Local checks on the e-mail field come first and show their
 * messages at once. Only a valid address is posted, after which the server's message is shown and
 * the field is cleared. The success case registers an account with StandIn first, while the
 * refusal case uses a new address that has no account.
 */
package com.fensatia.ui

import com.fensatia.R
import com.fensatia.StandIn
import com.fensatia.click
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.type
import com.fensatia.uniqueEmail
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun checksTheEmailPostsItShowsTheServersMessageAndClearsTheField() {
        val email = uniqueEmail()
        // Registers the address so the reset request is accepted.
        StandIn.account(email, "secret1")
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()

        activity.click(R.id.btn_reset_password)
        // The local checks run synchronously, so no waiting is needed before reading the message.
        assertEquals(activity.getString(R.string.please_fill_email), latestMessage())
        activity.type(R.id.user_mail, "reader@")
        activity.click(R.id.btn_reset_password)
        assertEquals(activity.getString(R.string.please_fill_valid_email), latestMessage())
        // The wait below looks for any message at all, so the earlier one is dismissed first.
        ShadowDialog.getLatestDialog().dismiss()

        activity.type(R.id.user_mail, email)
        activity.click(R.id.btn_reset_password)
        idleUntil { latestMessage() != null }
        assertEquals("A reset link has been sent to $email.", latestMessage())
        // After success, the e-mail field is emptied.
        assertEquals("", activity.findViewById<TextView>(R.id.user_mail).text.toString())
    }

    @Test
    fun anUnknownEmailShowsTheServersRefusal() {
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        activity.type(R.id.user_mail, uniqueEmail())
        activity.click(R.id.btn_reset_password)
        idleUntil { latestMessage() != null }
        assertEquals("No account uses this email.", latestMessage())
    }
}
