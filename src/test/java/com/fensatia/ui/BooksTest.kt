/*
 * Robolectric tests of the My Books screen, opened in MainActivity with the MY_BOOKS extra. Each
 * test waits until all eight books are listed. The tests cover paging over the cover grid, the
 * sort spinner, the title search, and a book's download, open and delete cycle. They check the
 * views as well as what storedBooks and the storage folder hold afterwards. Two tests drive
 * download outcomes directly, one through a local broadcast and one by dropping the network, and
 * both expect the stored book to stay not downloaded. The tests wait with idleUntil because loads,
 * downloads and table writes finish asynchronously.
 */
package com.fensatia.ui

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.fensatia.R
import com.fensatia.StandIn
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.loadedImage
import com.fensatia.signIn
import com.fensatia.snackbarText
import com.fensatia.storedBooks
import com.fensatia.ui.fragment.IosAlertFragment
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.utils.Constants
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager

@RunWith(RobolectricTestRunner::class)
class BooksTest {

    private lateinit var main: MainActivity
    private lateinit var books: MyBooksFragment

    @Before
    fun setUp() {
        freshApp()
        signIn(1)
        main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra(Constants.MY_BOOKS, true)).setup().get()
        books = main.supportFragmentManager.findFragmentById(R.id.container) as MyBooksFragment
        // Eight books fill one page of six and a second page of two, and the paging test relies on
        // that split.
        idleUntil { books.viewList.size == 8 }
    }

    private fun view(id: Int) = books.requireView().findViewById<View>(id)

    private fun titles() = books.viewList.map { it.title }

    /**
     * A book's files live in a folder named after its id, so deletion is checked by this folder
     * disappearing.
     */
    private fun folder(bookId: Int) = File(Constants.STORAGE_DIRECTORY_PATH, bookId.toString())

    @Test
    fun sixCoversAPageWithArrows() {
        assertEquals(View.VISIBLE, view(R.id.img6).visibility)
        // The sixth cover is loaded from StandIn.MEDIA plus that book's cover path, and the wait
        // lasts until the image load finishes.
        idleUntil { (view(R.id.img6) as ImageView).loadedImage() == StandIn.MEDIA + books.viewList[5].cover }
        assertEquals(View.INVISIBLE, view(R.id.img_left).visibility)
        assertEquals(View.VISIBLE, view(R.id.img_right).visibility)
        // From page 1, the next page shows books 7 and 8 in the first two slots. That leaves img2
        // visible, img3 hidden, and only the left arrow shown.
        view(R.id.img_right).performClick()
        assertEquals(2, books.pageNo)
        assertEquals(View.VISIBLE, view(R.id.img2).visibility)
        assertEquals(View.INVISIBLE, view(R.id.img3).visibility)
        assertEquals(View.VISIBLE, view(R.id.img_left).visibility)
        assertEquals(View.INVISIBLE, view(R.id.img_right).visibility)
    }

    @Test
    fun fiveSortOrders() {
        assertEquals(titles().sorted(), titles())
        val spinner = view(R.id.spinner) as Spinner
        // as the spinner reports a pick from its drop-down (Robolectric's setSelection reports no view)
        fun pick(position: Int) = spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, position, 0)
        // Positions 0 to 3 sort by author, publisher, eisbn and id. Position 4 is picked without a
        // check, so the id order at 3 has to be produced starting from whatever order 4 left.
        pick(0)
        assertEquals(books.viewList.map { it.author }.sorted(), books.viewList.map { it.author })
        pick(1)
        assertEquals(books.viewList.map { it.publisher }.sorted(), books.viewList.map { it.publisher })
        pick(2)
        assertEquals(books.viewList.map { it.eisbn }.sorted(), books.viewList.map { it.eisbn })
        pick(4)
        pick(3)
        assertEquals(books.viewList.map { it.id }.sorted(), books.viewList.map { it.id })
    }

    @Test
    fun titleSearchAndClearingIt() {
        view(R.id.img_search).performClick()
        assertEquals(View.VISIBLE, view(R.id.fm_search).visibility)
        val search = view(R.id.et_search) as EditText
        // The match ignores case: "VE" finds "Every Green Thing" and "Hidden Rivers". Two results
        // fill only two slots, so img3 is hidden.
        search.setText("VE")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Every Green Thing", "Hidden Rivers"), titles())
        assertEquals(View.INVISIBLE, view(R.id.img3).visibility)
        view(R.id.img_clear_search).performClick()
        assertEquals(8, books.viewList.size)
        assertEquals("", search.text.toString())
        assertEquals(View.INVISIBLE, view(R.id.fm_search).visibility)
    }

    @Test
    fun downloadOpenThenDeleteABook() {
        val book = books.viewList[0]
        view(R.id.img1).performClick()
        // The first tap on a cover that is not yet downloaded starts the download. Both files are
        // read as soon as the stored row is flagged.
        idleUntil { storedBooks().first { it.id == book.id }.isDownloaded }
        // Each file is saved under the last path segment of its url. The pdf must start with %PDF,
        // and the json must name this book's id.
        assertTrue(File(folder(book.id), book.pdf.substringAfterLast("/")).readText().startsWith("%PDF"))
        assertTrue(File(folder(book.id), book.json_file.substringAfterLast("/")).readText().contains("\"book_id\": ${book.id}"))
        assertEquals(View.VISIBLE, view(R.id.iv_delete_1).visibility)
        assertEquals(View.GONE, view(R.id.iv_download_1).visibility)

        // A second tap on the now downloaded cover opens the reader instead. The reader's first
        // content child is a WebView that loads the pdf from the book's folder.
        view(R.id.img1).performClick()
        val open = shadowOf(main).nextStartedActivity
        val reader = Robolectric.buildActivity(WebContentActivity::class.java, open).setup().get()
        val shown = shadowOf(reader.window.decorView.findViewById<View>(android.R.id.content)
            .let { (it as android.view.ViewGroup).getChildAt(0) as WebView }).lastLoadedUrl
        assertTrue(shown.endsWith("/${book.id}/" + book.pdf.substringAfterLast("/")))

        view(R.id.iv_delete_1).performClick()
        // The delete confirmation is an IosAlertFragment in the books fragment's child manager
        // under the tag ConfirmDeleteBook. Pressing yes removes the folder and clears the stored
        // flag.
        idleUntil { books.childFragmentManager.findFragmentByTag("ConfirmDeleteBook") != null }
        val confirm = books.childFragmentManager.findFragmentByTag("ConfirmDeleteBook") as IosAlertFragment
        confirm.requireView().findViewById<View>(R.id.btn_yes).performClick()
        idleUntil { !storedBooks().first { it.id == book.id }.isDownloaded }
        assertFalse(folder(book.id).exists())
        assertEquals(View.VISIBLE, view(R.id.iv_download_1).visibility)
    }

    @Test
    fun onlyTheShownScreenActsOnAFinishedDownload() {
        val book = books.viewList[2]
        fun finished(withComplete: Boolean) {
            // sendBroadcastSync delivers to the registered receivers before it returns, so the
            // latch below only has to wait for the table writes they queued.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).sendBroadcastSync(
                Intent(Constants.PROGRESS_UPDATE).putExtra(Constants.ID, book.id.toString())
                    .putExtra(Constants.TYPE, Constants.TYPE_JSON).putExtra("downloadComplete", withComplete))
            // book table writes run one after another, so this one runs after any the report started
            java.util.concurrent.CountDownLatch(1).also { done -> android.os.AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() } }.await()
        }
        // A json report without downloadComplete leaves the book not downloaded.
        finished(false)
        assertFalse(storedBooks().first { it.id == book.id }.isDownloaded)
        // Once the books fragment is replaced, the same report with downloadComplete true must
        // also leave the stored book untouched.
        main.changeFragment(com.fensatia.ui.fragment.profile.ProfileFragment.newInstance())
        idleUntil { !books.isAdded }
        finished(true)
        assertFalse(storedBooks().first { it.id == book.id }.isDownloaded)
    }

    @Test
    fun aFailedDownloadClearsTheBookAndShowsTheInternetError() {
        val book = books.viewList[1]
        view(R.id.iv_download_2).performClick()
        val network = shadowOf(main.getSystemService(android.net.ConnectivityManager::class.java)) as ShadowConnectivityManager
        // The network is removed after the download tap, not before. The failure must still delete
        // the book's folder, clear its stored flag and show the internet error.
        network.setActiveNetworkInfo(null)
        idleUntil { main.snackbarText() != null }
        assertEquals(main.getString(R.string.err_internet), main.snackbarText())
        assertFalse(folder(book.id).exists())
        assertFalse(storedBooks().first { it.id == book.id }.isDownloaded)
    }
}
