/*
 * Drives the eStores screen of MainActivity through Robolectric. Each test resets the app, signs
 * in with the numbers passed to signIn, and opens MainActivity straight onto MyEstoresFragment. It
 * then clicks views and reads back both the on-screen rows and the stored state: books,
 * preferences and folders. open must run first in every test, because it sets the lateinit main
 * and stores fields that view and rows read. Dialogs and child fragments are reached by tag, and
 * the looper is idled or waited on after each click so transactions and replies land before the
 * assertions.
 */
package com.fensatia.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fensatia.R
import com.fensatia.freshApp
import com.fensatia.idleUntil
import com.fensatia.latestMessage
import com.fensatia.signIn
import com.fensatia.storedBooks
import com.fensatia.retrofit.response.StoreResponse
import com.fensatia.ui.fragment.AddEstoreFragment
import com.fensatia.ui.fragment.HowToAddEstoreFragment
import com.fensatia.ui.fragment.IosAlertFragment
import com.fensatia.ui.fragment.MyBooks.MyBooksFragment
import com.fensatia.ui.fragment.MyEstoresFragment
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EStoresTest {

    private lateinit var main: MainActivity
    private lateinit var stores: MyEstoresFragment

    /**
     * Resets app state, then signs in with the given numbers. The MY_ESTORE extra makes
     * MainActivity put MyEstoresFragment in the container, which the cast relies on. An empty call
     * links nothing, which the first two tests use.
     */
    private fun open(vararg linked: Int) {
        freshApp()
        signIn(*linked)
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra(Constants.MY_ESTORE, true)).setup().get()
        stores = main.supportFragmentManager.findFragmentById(R.id.container) as MyEstoresFragment
    }

    /**
     * Looks up views only inside the eStores fragment, so ids that a dialog also uses, such as
     * btn_add_e_store, resolve to the fragment's own view.
     */
    private fun view(id: Int) = stores.requireView().findViewById<View>(id)

    private fun rows(): List<String> {
        val list = view(R.id.rv_stores) as RecyclerView
        // RecyclerView creates child rows only during layout, so without this measure and layout
        // childCount would stay 0 and the list would read as empty. The 1000 by 2000 bounds only
        // need to be large enough for the rows the tests expect.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_store).text.toString() }
    }

    @Test
    fun noStoresShowsTheNoDataTextAndTheHelpers() {
        // With nothing linked, the empty text shows and the list is hidden. The help sheet must
        // open and close by its close icon, and the My Books button must swap the container to
        // MyBooksFragment.
        open()
        assertEquals(View.VISIBLE, view(R.id.tv_No_Data).visibility)
        assertEquals(View.GONE, view(R.id.rv_stores).visibility)
        view(R.id.btn_how_to_add).performClick()
        // The click commits its fragment transaction asynchronously, so the main looper is drained
        // before the fragment is looked up by tag.
        ShadowLooper.idleMainLooper()
        val howTo = stores.childFragmentManager.findFragmentByTag("ADD_ESTORE_INSTRUCT") as HowToAddEstoreFragment
        howTo.requireView().findViewById<View>(R.id.iv_close).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(howTo.isAdded)
        view(R.id.btn_my_books).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is MyBooksFragment)
    }

    @Test
    fun addAStoreThroughThePickerAndTheCheckChain() {
        open()
        view(R.id.btn_add_e_store).performClick()
        ShadowLooper.idleMainLooper()
        val add = stores.childFragmentManager.findFragmentByTag("ADD_ESTORE") as AddEstoreFragment
        fun field(id: Int) = add.requireView().findViewById<EditText>(id)
        // Each invalid submit must show exactly this message. The dialog is then dismissed so the
        // next attempt starts without it on screen.
        fun submitExpecting(message: Int) {
            add.requireView().findViewById<View>(R.id.btn_add_e_store).performClick()
            assertEquals(main.getString(message), latestMessage())
            ShadowDialog.getLatestDialog().dismiss()
        }
        // The checks run in a fixed order: store chosen, email present, email valid, password
        // present, password length. Each step therefore fills in only the field the previous
        // message named.
        submitExpecting(R.string.please_select_store)

        field(R.id.et_search).performClick()
        // The picker is shown as a bottom sheet in AddEstoreFragment's child manager, and waiting
        // for it avoids reading before the show transaction runs.
        idleUntil { add.childFragmentManager.fragments.any { it is BottomSheetDialogFragment } }
        val sheet = add.childFragmentManager.fragments.first { it is BottomSheetDialogFragment } as BottomSheetDialogFragment
        val sheetRows = sheet.requireView() as android.view.ViewGroup
        // Child 2 of the sheet holds the store name checked here, and clicking it must copy that
        // name into the search field.
        assertEquals("Karoo Reads", (sheetRows.getChildAt(2) as TextView).text.toString())
        sheetRows.getChildAt(2).performClick()
        assertEquals("Karoo Reads", field(R.id.et_search).text.toString())
        field(R.id.et_search).performClick()
        // Reopening must leave exactly one added sheet, with only child 2 checked, so the earlier
        // choice is remembered. The scan starts at child 1, so child 0 is never counted.
        idleUntil { add.childFragmentManager.fragments.count { it is BottomSheetDialogFragment && it.isAdded } == 1 }
        val reopened = add.childFragmentManager.fragments.last { it is BottomSheetDialogFragment } as BottomSheetDialogFragment
        val marked = (reopened.requireView() as android.view.ViewGroup).let { rows -> (1 until rows.childCount).filter { (rows.getChildAt(it) as android.widget.Checkable).isChecked } }
        assertEquals(listOf(2), marked)
        reopened.dismiss()

        submitExpecting(R.string.please_fill_email)
        field(R.id.et_user_name).setText("shopper@")
        // 'shopper@' has no domain, so it passes the presence check but fails the validity check.
        submitExpecting(R.string.please_fill_valid_email)
        field(R.id.et_user_name).setText("shopper@karoo.co")
        submitExpecting(R.string.please_fill_password)
        field(R.id.et_password).setText("12345")
        // Five characters are refused and six are accepted, so the minimum length is six.
        submitExpecting(R.string.pass_minimum_length)
        field(R.id.et_password).setText("123456")
        add.requireView().findViewById<View>(R.id.btn_add_e_store).performClick()
        // A valid submit closes the add dialog once the request finishes. After that, the list
        // shows the new store, the empty text is hidden, and the linked store's books are stored.
        idleUntil { !add.isAdded }

        assertEquals(listOf("Karoo Reads"), rows())
        assertEquals(View.GONE, view(R.id.tv_No_Data).visibility)
        assertEquals(setOf(9, 10, 11), storedBooks().map { it.id }.toSet())
        val catalogue = listOf(StoreResponse(1, "Karoo Reads"), StoreResponse(2, "Cape Books Online"), StoreResponse(3, "Harbour eBooks"))
        // The expected id order 2, 3, 1 is the alphabetical order of the names, and the sort on
        // StoreResponse must produce it.
        assertEquals(listOf(2, 3, 1), catalogue.sorted().map { it.id })
    }

    @Test
    fun removeAStoreAfterYes() {
        // Two stores are linked, and row 0 is removed after confirming.
        open(1, 3)
        assertEquals(listOf("Cape Books Online", "Harbour eBooks"), rows())
        // Folder '12' belongs to a book that is still stored after the removal, so it must
        // survive. Folder '4' does not, so it must be deleted along with the store.
        val kept = File(Constants.STORAGE_DIRECTORY_PATH, "12").apply { mkdirs() }
        val removed = File(Constants.STORAGE_DIRECTORY_PATH, "4").apply { mkdirs() }
        (view(R.id.rv_stores) as RecyclerView).getChildAt(0).findViewById<View>(R.id.iv_remove).performClick()
        ShadowLooper.idleMainLooper()
        val confirm = stores.childFragmentManager.findFragmentByTag("ConfirmDeleteStore") as IosAlertFragment
        confirm.requireView().findViewById<View>(R.id.btn_yes).performClick()
        // Removal finishes asynchronously. Once the stored books are exactly 12 and 13, both the
        // saved profile and the list must hold only the remaining store.
        idleUntil { storedBooks().map { it.id }.toSet() == setOf(12, 13) }

        assertEquals(listOf("Harbour eBooks"), PreferenceHelper.getInstance().profileResponse!!.stores.map { it.store })
        assertEquals(listOf("Harbour eBooks"), rows())
        assertTrue(kept.exists())
        assertFalse(removed.exists())
    }

    @Test
    fun theMenuSyncsTheLibrary() {
        open(2)
        // Calls the menu handler directly with a RoboMenuItem instead of opening the options menu.
        stores.onOptionsItemSelected(RoboMenuItem(R.id.menu_sync_library))
        // Sync ends with the successful_sync message, after which the list and the three stored
        // books reflect the linked store.
        idleUntil { latestMessage() == main.getString(R.string.successful_sync) }
        assertEquals(listOf("Karoo Reads"), rows())
        assertEquals(3, storedBooks().size)
    }
}
