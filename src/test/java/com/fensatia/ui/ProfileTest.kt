/*
 * Walks the profile screen in one test. After signing in with a stored picture, it checks the
 * shown name, e-mail and image, then follows each button and menu item to the screen or message it
 * leads to. Activities started from the profile are read with nextActivity. Fragment switches are
 * checked through the container after draining the looper. After going back from the eStores
 * screen, the profile fragment is read from the container again rather than reusing the earlier
 * view.
 */
package com.fensatia.ui

import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import com.fensatia.R
import com.fensatia.StandIn
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.loadedImage
import com.fensatia.nextActivity
import com.fensatia.signIn
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.ui.fragment.MyEstoresFragment
import com.fensatia.ui.fragment.profile.ProfileFragment
import com.fensatia.utils.PreferenceHelper
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Test
    fun showsTheUserAndLeadsToBooksEStoresPasswordSyncAndEdit() {
        freshApp()
        // signIn returns the e-mail it used, which is compared with the shown address below.
        val email = signIn(1, picture = StandIn.image("/covers/2.jpg"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val profile = main.supportFragmentManager.findFragmentById(R.id.container) as ProfileFragment
        val view = profile.requireView()
        assertEquals("Reader", view.findViewById<TextView>(R.id.tv_user_name).text.toString())
        assertEquals(email, view.findViewById<TextView>(R.id.tv_user_mail).text.toString())
        // the picture stored at sign-up loads from the stand-in, here and again on Edit profile
        val picture = StandIn.MEDIA + PreferenceHelper.getInstance().userImage
        idleUntil { view.findViewById<ImageView>(R.id.img_profile).loadedImage() == picture }
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // EditProfileActivity must load the same URL as the profile screen's image.
        idleUntil { edit.findViewById<ImageView>(R.id.img_profile).loadedImage() == picture }

        // Edit profile and change password each start an activity, and sync library reports
        // successful_sync.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.menu_edit_profile) as MenuItem)
        assertEquals(EditProfileActivity::class.java.name, nextActivity(main))
        view.findViewById<android.view.View>(R.id.btn_change_password).performClick()
        assertEquals(ChangePasswordActivity::class.java.name, nextActivity(main))
        view.findViewById<android.view.View>(R.id.btn_sync_library).performClick()
        idleUntil { latestMessage() == main.getString(R.string.successful_sync) }

        view.findViewById<android.view.View>(R.id.btn_my_estore).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is MyEstoresFragment)
        // Switching screens by button must also check the matching drawer item.
        assertTrue(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_estore).isChecked)
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Re-reads the fragment from the container after going back, instead of reusing the
        // earlier view.
        val again = main.supportFragmentManager.findFragmentById(R.id.container) as ProfileFragment
        again.requireView().findViewById<android.view.View>(R.id.btn_my_books).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is MyBooksFragment)
        // The toolbar title follows the switch made by the profile button, as it does for the
        // drawer.
        assertEquals("MY BOOKS", main.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
