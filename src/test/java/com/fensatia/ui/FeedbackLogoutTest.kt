/*
 * Covers the feedback screen, the logout dialog and sign-out on a refused token, all reached from
 * MainActivity's navigation drawer after signing in. select calls the drawer handler with the real
 * menu item and drains the looper, so the chosen fragment or dialog is in place. The last two
 * tests set a token the server refuses and expect the app to end the session. That means opening
 * SignInActivity, clearing the login flag, and emptying the stored books or the stored e-mail.
 */
package com.fensatia.ui

import android.view.View
import android.widget.RatingBar
import com.fensatia.R
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.nextActivity
import com.fensatia.signIn
import com.fensatia.storedBooks
import com.fensatia.ui.fragment.feedback.FeedBackFragment
import com.fensatia.ui.fragment.logout.LogoutFragment
import com.fensatia.ui.fragment.profile.ProfileFragment
import com.fensatia.utils.PreferenceHelper
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FeedbackLogoutTest {

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        freshApp()
        signIn(1)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun select(id: Int) {
        // Goes through onNavigationItemSelected with the menu's own item, so the same fragment
        // switch the drawer performs runs here.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun feedbackStartsAtTheStoredRatingAndStoresTheServersRating() {
        // The stored rating is a string, and the bar must start at its value, 2.
        PreferenceHelper.getInstance().rating = "2"
        select(R.id.nav_slideshow)
        val view = (main.supportFragmentManager.findFragmentById(R.id.container) as FeedBackFragment).requireView()
        val bar = view.findViewById<RatingBar>(R.id.ratingBar)
        assertEquals(2f, bar.rating)
        bar.rating = 4f
        view.findViewById<View>(R.id.btn_submit).performClick()
        // Submitting 4 stores the rating the server returns, both as the rating preference and
        // inside the saved profile.
        idleUntil { PreferenceHelper.getInstance().rating == "4" }
        assertEquals("4", PreferenceHelper.getInstance().profileResponse!!.rating)
    }

    @Test
    fun logoutYesSignsOutAndNoOnlyCloses() {
        select(R.id.nav_logout)
        var dialog = main.supportFragmentManager.findFragmentByTag("Logout") as LogoutFragment
        dialog.requireView().findViewById<View>(R.id.btn_no).performClick()
        ShadowLooper.idleMainLooper()
        // No only dismisses the dialog. Dismissal may still be in progress, so either state, being
        // removed or no longer added, counts.
        assertTrue(dialog.isRemoving || !dialog.isAdded)
        assertTrue(PreferenceHelper.getInstance().isLogin!!)

        select(R.id.nav_logout)
        dialog = main.supportFragmentManager.findFragmentByTag("Logout") as LogoutFragment
        dialog.requireView().findViewById<View>(R.id.btn_yes).performClick()
        // Yes finishes MainActivity, starts SignInActivity, and clears the login flag and token.
        // It also deletes the stored books, which may finish after the screen change, hence the
        // final wait.
        idleUntil { main.isFinishing }
        assertEquals(SignInActivity::class.java.name, nextActivity(main))
        assertFalse(PreferenceHelper.getInstance().isLogin!!)
        assertEquals("", PreferenceHelper.getInstance().authToken)
        idleUntil { storedBooks().isEmpty() }
    }

    @Test
    fun anUnauthorizedReplySignsOut() {
        // A token the server refuses makes the feedback request come back unauthorized, and that
        // must sign the user out.
        PreferenceHelper.getInstance().authToken = "revoked"
        select(R.id.nav_slideshow)
        val view = (main.supportFragmentManager.findFragmentById(R.id.container) as FeedBackFragment).requireView()
        view.findViewById<View>(R.id.btn_submit).performClick()
        idleUntil { main.isFinishing }
        assertEquals(SignInActivity::class.java.name, nextActivity(main))
        assertFalse(PreferenceHelper.getInstance().isLogin!!)
    }

    @Test
    fun anUnauthorizedLibrarySyncSignsOut() {
        PreferenceHelper.getInstance().authToken = "revoked"
        val profile = main.supportFragmentManager.findFragmentById(R.id.container) as ProfileFragment
        profile.requireView().findViewById<View>(R.id.btn_sync_library).performClick()
        // The library sync on the profile screen takes the same sign-out path, and the stored
        // e-mail is cleared too.
        idleUntil { !PreferenceHelper.getInstance().isLogin!! && storedBooks().isEmpty() }
        assertEquals(SignInActivity::class.java.name, nextActivity(main))
        assertEquals("", PreferenceHelper.getInstance().userMail)
    }
}
