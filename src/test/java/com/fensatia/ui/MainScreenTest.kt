/*
 * Exercises MainActivity as a whole after signing in. The drawer swaps fragments in the container
 * and sets the toolbar title, opens dialogs by tag, runs the library sync and starts the guide.
 * The activity is held through its ActivityController, so recreate, pause, resume and destroy can
 * be driven and main always reads the current instance. The last two tests check lifecycle rules.
 * A recreated or destroyed screen must not delete an in-progress download folder, and resuming
 * while signed out must send the user to SignInActivity.
 */
package com.fensatia.ui

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fensatia.R
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.loadedImage
import com.fensatia.nextActivity
import com.fensatia.signIn
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.ui.fragment.MyEstoresFragment
import com.fensatia.ui.fragment.SyncFragment
import com.fensatia.ui.fragment.feedback.FeedBackFragment
import com.fensatia.ui.fragment.logout.LogoutFragment
import com.fensatia.ui.fragment.profile.ProfileFragment
import com.fensatia.utils.PreferenceHelper
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, because controller.recreate() swaps in a new activity
     * and every later lookup must use that one.
     */
    private val main get() = controller.get()

    @Before
    fun setUp() {
        freshApp()
        signIn(1)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Returns whatever fragment occupies the container afterwards, or null, so callers can cast or
     * type-check it.
     */
    private fun select(id: Int): Fragment? {
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        ShadowLooper.idleMainLooper()
        return main.supportFragmentManager.findFragmentById(R.id.container)
    }

    private fun title() = main.findViewById<TextView>(R.id.toolbar_title).text.toString()

    @Test
    fun drawerItemsShowTheirScreensWithTheirTitles() {
        // Without extras, MainActivity opens on the profile.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is ProfileFragment)
        assertEquals("MY PROFILE", title())
        val books = select(R.id.nav_home) as MyBooksFragment
        assertEquals("MY BOOKS", title())
        // the books have loaded from the database and the first page is drawn before leaving
        idleUntil { books.requireView().findViewById<ImageView>(R.id.img1).loadedImage() != null }
        assertTrue(select(R.id.nav_estore) is MyEstoresFragment)
        assertEquals("MY eSTORES", title())
        assertTrue(select(R.id.nav_slideshow) is FeedBackFragment)
        assertEquals("GIVE FEEDBACK", title())
        // Back returns straight to the profile rather than stepping through the screens visited in
        // between.
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is ProfileFragment)
        assertEquals("MY PROFILE", title())
    }

    @Test
    fun drawerDialogsGuideAndLibrarySync() {
        // Logout and Sync open as dialogs found by tag. sync_library shows successful_sync when
        // done, and guide starts IntroActivity and finishes this activity.
        select(R.id.nav_logout)
        assertTrue(main.supportFragmentManager.findFragmentByTag("Logout") is LogoutFragment)
        select(R.id.nav_sync)
        assertTrue(main.supportFragmentManager.findFragmentByTag("Sync") is SyncFragment)
        select(R.id.nav_sync_library)
        idleUntil { latestMessage() == main.getString(R.string.successful_sync) }
        select(R.id.nav_guide)
        assertEquals(IntroActivity::class.java.name, nextActivity(main))
        assertTrue(main.isFinishing)
    }

    @Test
    fun aRecreatedOrClosedScreenLeavesADownloadAlone() {
        // Marks download '7' as in progress, with its folder on disk.
        val folder = java.io.File(com.fensatia.utils.Constants.STORAGE_DIRECTORY_PATH, "7").apply { mkdirs() }
        PreferenceHelper.getInstance().isDownloading = true
        PreferenceHelper.getInstance().downloadId = "7"
        // Recreating the activity while the download runs must keep the folder.
        controller.recreate()
        assertTrue(folder.exists())
        PreferenceHelper.getInstance().isDownloading = false
        // After the screen is destroyed, a download error broadcast for the same id must still
        // leave the folder in place. sendBroadcastSync delivers it at once to any receiver still
        // registered.
        controller.pause().stop().destroy()
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).sendBroadcastSync(
            android.content.Intent(com.fensatia.utils.Constants.PROGRESS_UPDATE)
                .putExtra("downloadError", true).putExtra(com.fensatia.utils.Constants.ID, "7"))
        assertTrue(folder.exists())
    }

    @Test
    fun aSignedOutUserIsSentToSignInOnResume() {
        // Clearing the login flag and resuming must send the user to SignInActivity and finish
        // MainActivity.
        PreferenceHelper.getInstance().isLogin = false
        controller.pause().resume()
        assertEquals(SignInActivity::class.java.name, nextActivity(main))
        assertTrue(main.isFinishing)
    }
}
