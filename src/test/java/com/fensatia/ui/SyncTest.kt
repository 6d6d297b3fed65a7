/*
 * Covers syncing a downloaded book's JSON with the server. setUp signs in, opens MainActivity on
 * the books screen, downloads book 12 and waits until it is stored as downloaded, so each test
 * starts with its folder present. serverBook logs in again and reads the server's copy of the same
 * book, so stored sync times and uploaded files can be compared. One test syncs from the refresh
 * button. The other changes the book through StandIn under a second login and expects the next
 * launch to ask before syncing.
 */
package com.fensatia.ui

import android.content.Intent
import android.view.View
import com.fensatia.R
import com.fensatia.StandIn
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.signIn
import com.fensatia.storedBooks
import com.fensatia.ui.fragment.IosAlertFragment
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.ui.fragment.SyncFragment
import com.fensatia.utils.Constants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private lateinit var email: String
    private lateinit var main: MainActivity
    private val bookId = 12

    /** Signs in with one store and downloads its first book through the books screen. */
    @Before
    fun setUp() {
        freshApp()
        email = signIn(3)
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra(Constants.MY_BOOKS, true)).setup().get()
        val books = main.supportFragmentManager.findFragmentById(R.id.container) as MyBooksFragment
        // The list must hold two entries before the download button is tapped, or the click could
        // land before the rows are bound.
        idleUntil { books.viewList.size == 2 }
        books.requireView().findViewById<View>(R.id.iv_download_2).performClick()
        idleUntil { storedBooks().first { it.id == bookId }.isDownloaded }
    }

    /**
     * The book's JSON sits in the folder named after its id.
     */
    private fun jsonFile() = File(Constants.STORAGE_DIRECTORY_PATH + "/$bookId", "stone-orchard.json")

    private fun serverBook(): JSONObject {
        // Logs in again for a new token, so the read does not depend on the app's stored token.
        val profile = StandIn.call("GET", "sync/stores/", token = StandIn.login(email, "secret1")).getJSONObject("reply")
        val books = profile.getJSONArray("books")
        return (0 until books.length()).map { books.getJSONObject(it) }.first { it.getInt("id") == bookId }
    }

    @Test
    fun refreshThenYesUploadsEachDownloadedJsonAndStoresTheServersTime() {
        // Writes a note into the local JSON so the upload can be traced on the server.
        jsonFile().writeText("""{"book_id": 12, "notes": ["read on this device"]}""")
        val books = main.supportFragmentManager.findFragmentById(R.id.container) as MyBooksFragment
        books.requireView().findViewById<View>(R.id.btn_refresh_books).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = main.supportFragmentManager.findFragmentByTag("Sync") as SyncFragment
        dialog.requireView().findViewById<View>(R.id.btn_yes).performClick()
        // The success toast marks the end of the upload. Afterwards, the stored sync_ts must equal
        // the server's, and the server's file must contain the note.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Files synced to the server!" }

        val server = serverBook()
        assertEquals(server.getString("sync_ts"), storedBooks().first { it.id == bookId }.sync_ts)
        assertTrue(StandIn.fetch(server.getString("json_file")).contains("read on this device"))
        // The local file must still hold the note once the sync finishes.
        idleUntil { jsonFile().readText().contains("read on this device") }
    }

    @Test
    fun aLaterLaunchAsksFirstWhenAnotherDeviceChangedABook() {
        // An upload under another login changes the server's copy, so a new launch must ask before
        // syncing.
        StandIn.upload(StandIn.login(email, "secret1"), bookId, "stone-orchard.json", """{"notes": ["other device"]}""")
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { again.supportFragmentManager.findFragmentByTag("ConfirmDeleteBook") != null }
        val ask = again.supportFragmentManager.findFragmentByTag("ConfirmDeleteBook") as IosAlertFragment
        // subTitle is read from IosAlertFragment itself, not from the dialog instance.
        assertEquals("Constraints are updated you want to sync now ?", IosAlertFragment.subTitle)
        ask.requireView().findViewById<View>(R.id.btn_yes).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Files synced to the server!" }
        assertEquals(serverBook().getString("sync_ts"), storedBooks().first { it.id == bookId }.sync_ts)
    }
}
