/*
 * Robolectric tests of the change password screen. submit fills the three fields and taps the
 * button, and expect waits for the resulting message. The client-side checks are exercised in a
 * fixed order. The last two cases depend on the server's reply: one with a wrong current password,
 * and one success that toasts and finishes the activity.
 */
package com.fensatia.ui

import com.fensatia.R
import com.fensatia.StandIn
import com.fensatia.click
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.signIn
import com.fensatia.type
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {

    private lateinit var activity: ChangePasswordActivity

    @Before
    fun setUp() {
        freshApp()
        signIn(password = "secret12")
        activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
    }

    private fun submit(current: String, new: String, confirm: String) {
        activity.type(R.id.et_current_password, current)
        activity.type(R.id.et_new_password, new)
        activity.type(R.id.et_confirm_password, confirm)
        activity.click(R.id.btn_change_password)
    }

    private fun expect(message: String) {
        // Waits for a message instead of asserting at once, because the server-decided cases reply
        // asynchronously.
        idleUntil { latestMessage() != null }
        assertEquals(message, latestMessage())
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun checkChainThenTheServerDecides() {
        submit("secret12", "", "")
        expect(activity.getString(R.string.change_password_fill_all))
        submit("secret12", "abc", "abd")
        expect(activity.getString(R.string.change_password_no_match))
        // "abc" passes the match check but is too short. Reusing "secret12" as the new password is
        // rejected as unchanged.
        submit("secret12", "abc", "abc")
        expect(activity.getString(R.string.change_password_too_short))
        submit("secret12", "secret12", "secret12")
        expect(activity.getString(R.string.change_password_same))
        submit("wrong-one", "newsecret", "newsecret")
        expect("Your current password is wrong.")
        submit("secret12", "newsecret", "newsecret")
        idleUntil { activity.isFinishing }
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aServerWithoutTheEndpointShowsNotAvailable() {
        // The restart takes a path. The finally block restarts with no argument, so later tests
        // start from that state whatever happens here.
        StandIn.restart("change/password/")
        try {
            submit("secret12", "newsecret", "newsecret")
            expect(activity.getString(R.string.change_password_not_available))
        } finally {
            StandIn.restart()
        }
    }
}
