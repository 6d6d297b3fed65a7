/*
 * Robolectric tests that show the app's dialog fragments inside MainActivity and press their
 * buttons, then call the activity and fragment message helpers and read back what they displayed.
 * Every dialog goes through show, which commits the fragment and idles the main looper before it
 * returns the view. Checks that expect a dismissal idle the looper again before asserting. The
 * dialog listeners write into answers, so a test can compare the whole sequence of choices in
 * click order. The activity helpers are imported under aliases so they stay apart from the
 * fragment helpers of the same names, which the last test calls unqualified.
 */
package com.fensatia.extension

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dranoto.extension.ErrorDialogFragment
import com.fensatia.R
import com.fensatia.freshApp
import com.fensatia.latestMessage
import com.fensatia.listener.MyDialogCloseListener
import com.fensatia.signIn
import com.fensatia.snackbarText
import com.fensatia.ui.MainActivity
import com.fensatia.ui.fragment.IosAlertFragment
import com.fensatia.ui.fragment.IosSimpleAlertDialog
import com.fensatia.ui.fragment.SyncFragment
import com.fensatia.ui.fragment.logout.LogoutFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProgressDialog
import org.robolectric.shadows.ShadowToast
import com.dranoto.extension.hideProgressDialog as hideActivityProgress
import com.dranoto.extension.onError as activityError
import com.dranoto.extension.showInternetError as activityInternetError
import com.dranoto.extension.showProgressDialog as showActivityProgress
import com.dranoto.extension.showToast as activityToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * Built only after freshApp and signIn have run, so the activity is created against the state
     * those helpers leave.
     */
    private lateinit var main: MainActivity
    /**
     * Filled by the dialog callbacks in click order. JUnit makes a new test instance for each
     * test, so the list starts empty every time.
     */
    private val answers = mutableListOf<Any>()

    @Before
    fun setUp() {
        freshApp()
        signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun show(dialog: androidx.fragment.app.DialogFragment): View {
        dialog.show(main.supportFragmentManager, "dialog")
        // DialogFragment.show commits its transaction asynchronously. Without idling here the view
        // would not exist yet, and requireView would throw.
        ShadowLooper.idleMainLooper()
        return dialog.requireView()
    }

    @Test
    fun errorDialogWithOneOrTwoButtons() {
        // With only a message, the dialog shows the default OK text and hides the cancel button.
        // The view variable is reassigned for the second dialog below.
        var view = show(ErrorDialogFragment.Builder("Disk full").build())
        assertEquals("Disk full", view.findViewById<TextView>(R.id.tv_error).text.toString())
        assertEquals(main.getString(R.string.ok), view.findViewById<Button>(R.id.btn_ok).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_cancel).visibility)

        val twoButtons = ErrorDialogFragment.Builder("Retry the upload?")
            .addPositiveButtonListener("Retry", object : ErrorDialogFragment.PositiveButtonListener {
                override fun onClick() { answers += "retry" }
            })
            .addNegativeButtonListener("Later", object : ErrorDialogFragment.NegativeButtonListener {
                override fun onClick() { answers += "later" }
            }).build()
        view = show(twoButtons)
        assertEquals("Retry", view.findViewById<Button>(R.id.btn_ok).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_cancel).visibility)
        // Cancel must run only the negative listener, so answers holds just "later". The dialog
        // must be gone after idling, and it was built not cancelable, so a back press or outside
        // touch cannot dismiss it.
        view.findViewById<View>(R.id.btn_cancel).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Any>("later"), answers)
        assertFalse(twoButtons.isAdded)
        assertFalse(twoButtons.isCancelable)
    }

    @Test
    fun iosDialogsReportTheChoice() {
        val listener = object : MyDialogCloseListener {
            override fun handleDialogClose(isAdded: Boolean) { answers += isAdded }
        }
        // An empty subtitle hides the subtitle view. btn_no reports false to the listener and
        // btn_yes on the simple dialog reports true, which gives [false, true].
        var view = show(IosAlertFragment.newInstance(listener, "t", "", "YES", "NO"))
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_sub_title).visibility)
        view.findViewById<View>(R.id.btn_no).performClick()
        view = show(IosSimpleAlertDialog.newInstance(listener, "t", "Saved.", "OK"))
        assertEquals("Saved.", view.findViewById<TextView>(R.id.tv_sub_title).text.toString())
        assertEquals("OK", view.findViewById<Button>(R.id.btn_yes).text.toString())
        view.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(listOf<Any>(false, true), answers)

        // as the system restores them once the process has been restarted: no listener
        IosAlertFragment.dialogListener = null
        IosSimpleAlertDialog.dialogListener = null
        SyncFragment.listener = null
        LogoutFragment.logoutListener = null
        // Each fragment is paired with the button that closes it. Built with the no-arg
        // constructor and with its static listener cleared, a click must still remove the fragment
        // even though there is no listener to report to.
        for ((restored, button) in listOf(IosAlertFragment() to R.id.btn_yes, IosSimpleAlertDialog() to R.id.btn_yes,
                SyncFragment() to R.id.btn_yes, LogoutFragment() to R.id.btn_no)) {
            show(restored).findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
            assertFalse(restored.isAdded)
        }
    }

    @Test
    fun activityHelpers() {
        // A string toast is read back through latestMessage, while the resource-id toast below is
        // read from ShadowToast.
        main.activityToast("Saved")
        assertEquals("Saved", latestMessage())
        // The cast picks the String overload, and a null message falls back to the generic text
        // asserted next.
        main.activityError(null as String?)
        assertEquals("Something went wrong, please try again later.", latestMessage())
        main.activityToast(R.string.ok)
        assertEquals(main.getString(R.string.ok), ShadowToast.getTextOfLatestToast())
        main.showActivityProgress()
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing)
        main.hideActivityProgress()
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing)
        // As in the fragment version below, the snackbar text is read only after the main looper
        // has idled.
        main.activityInternetError()
        ShadowLooper.idleMainLooper()
        assertEquals(main.getString(R.string.err_internet), main.snackbarText())
    }

    @Test
    fun fragmentHelpers() {
        // showToast, onError and the other unqualified calls resolve to same-named fragment
        // extensions in this package. They are used here on whichever fragment currently fills the
        // container.
        val fragment = main.supportFragmentManager.findFragmentById(R.id.container)!!
        fragment.showToast("Stored")
        assertEquals("Stored", latestMessage())
        ShadowDialog.getLatestDialog().dismiss()
        fragment.onError(R.string.err_internet)
        assertEquals(main.getString(R.string.err_internet), latestMessage())
        fragment.showProgressDialog()
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing)
        fragment.hideProgressDialog()
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing)
        fragment.showInternetError()
        ShadowLooper.idleMainLooper()
        assertEquals(main.getString(R.string.err_internet), main.snackbarText())
    }
}
