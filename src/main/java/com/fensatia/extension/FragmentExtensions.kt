/*
 * Gives fragments shortcuts for user feedback: messages in a custom alert dialog, a snackbar for
 * lost connectivity, a shared progress dialog and hiding the keyboard. String messages from
 * showToast flow into onError, which inflates custom_dialog, fills its text view and wires its OK
 * button to dismiss. The resource-id overload of onError resolves the string first. The progress
 * helpers all go through the single ProgressDialogUtils instance, so each show first hides any
 * dialog already on screen.
 */
package com.fensatia.extension

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.fensatia.R
import com.fensatia.utils.ProgressDialogUtils
import com.google.android.material.snackbar.Snackbar

fun Fragment.showToast(msg: String) {
    try {
        // Exceptions are swallowed here, so a failing call simply shows nothing.
        this.onError(msg)
    } catch (e: Exception) {

    }

}


fun Fragment.showToast(resId: Int) {
    // requireActivity throws when the fragment is not attached to an activity.
    Toast.makeText(requireActivity().applicationContext, resId, Toast.LENGTH_SHORT).show()
}


/**
 * to show progress dialog
 */
fun Fragment.showProgressDialog() {
    showProgressDialog("Loading...")
}

fun Fragment.showProgressDialog(message: String) {
    if (ProgressDialogUtils.getInstance() != null) {
        ProgressDialogUtils.getInstance().hide()
    }
    ProgressDialogUtils.getInstance().create(requireActivity())
        .withMessage(message)
        .cancelable(false)
        .show()
}

/**
 * to hide progress dialog
 */
fun Fragment.hideProgressDialog() {
    ProgressDialogUtils.getInstance().hide()
}


fun Fragment.onError(message: String?) {
    if (message != null) {
        try {
            val view = LayoutInflater.from(requireContext()).inflate(R.layout.custom_dialog, null)
            val builder =AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog)
                .setView(view)

            // Sizing happens after show because showing lays out the window and would override an
            // earlier setLayout.
            val alertDialog = builder.show()
            // dialog takes three quarters of the screen width
            val width = (resources.displayMetrics.widthPixels * 0.75).toInt()
            // On a 1080-pixel-wide screen this gives a width of 810 pixels, with the height
            // fitting the content.
            alertDialog.window!!.setLayout(width, WRAP_CONTENT)
            // Only the OK button closes the dialog; touches outside it are ignored.
            alertDialog.setCanceledOnTouchOutside(false)
            getTvCustomText(view!!).text = message
            getBtnOk(view).setOnClickListener { alertDialog.dismiss() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun Fragment.onError(resId: Int?) {
    // A null resId throws here, before any dialog code runs.
    onError(getString(resId!!))
}

private fun Fragment.showSnackBar(message: String) {
    val snackbar = Snackbar.make(
        requireActivity().findViewById(android.R.id.content), message,
        Snackbar.LENGTH_SHORT
    )
    //to change the text colour of the snack bar UI
    val sbView = snackbar.view
    // The snackbar's own text view is looked up by the material library's id so its colour can be
    // changed.
    val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
    textView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.colorWhite))
    snackbar.show()
}

private fun getTvCustomText(dialogView: View): TextView =
    dialogView.findViewById(R.id.tvCustomText)

private fun getBtnOk(dialogView: View): Button = dialogView.findViewById(R.id.btnOk)


fun Fragment.showInternetError() {
    showSnackBar(getString(R.string.err_internet))
}

fun hideKeyboard(activity: Activity) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val view = activity.currentFocus
    // When no view has focus there is no window token to pass, so nothing is done.
    if (view != null) {
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
