/*
 * Adds helpers to AppCompatActivity for errors, progress, the keyboard and snackbars. Error text
 * is shown in a custom modal dialog three quarters of the screen wide. Progress goes through the
 * shared ProgressDialogUtils instance, and internet failures appear as a snackbar.
 */
package com.dranoto.extension

import android.content.Context
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fensatia.R
import com.fensatia.utils.ProgressDialogUtils
import com.google.android.material.snackbar.Snackbar

private fun View.getBtnOk() = findViewById<Button>(R.id.btnOk)

private fun View.getTvCustomText() = findViewById<TextView>(R.id.tvCustomText)

/**
 * The string overload shows the error dialog through onError, while the resource overload shows a
 * short Toast.
 */
fun AppCompatActivity.showToast(msg: String) {
    onError(msg)
}

fun AppCompatActivity.showToast(resId: Int) {
    Toast.makeText(applicationContext, resId, Toast.LENGTH_SHORT).show()
}

/**
 * Builds a new non-cancelable dialog for this activity on every call. hideProgressDialog()
 * dismisses whichever dialog was created last.
 */
fun AppCompatActivity.showProgressDialog() {
    ProgressDialogUtils.getInstance()
            .create(this@showProgressDialog)
            .cancelable(false)
            .show()
}

fun AppCompatActivity.hideProgressDialog() {
    ProgressDialogUtils.getInstance().hide()
}

fun AppCompatActivity.isEmailValid(email: String): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/**
 * Does nothing when no view has focus, since the keyboard is hidden through the focused view's
 * window token.
 */
fun AppCompatActivity.hideKeyBoard() {

    if (currentFocus != null) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
}

/**
 * A null message shows the fallback text instead. Either way the dialog closes only through its OK
 * button, and any exception while building it is printed and ignored, so the caller keeps running.
 */
fun AppCompatActivity.onError(message: String?) {

    try {
        if (message != null) {
            val dialogView = LayoutInflater.from(this).inflate(androidx.core.R.layout.custom_dialog, null)
            val alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).setView(dialogView).show()
            // On a screen 1080 pixels wide this gives 810 pixels, and the height wraps the
            // content.
            val width = (resources.displayMetrics.widthPixels * 0.75).toInt()
            alertDialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            alertDialog.setCanceledOnTouchOutside(false)
            dialogView.getTvCustomText().text = message

            dialogView.getBtnOk().setOnClickListener {
                alertDialog.dismiss()
            }
        } else {

            val dialogView = LayoutInflater.from(this).inflate(androidx.core.R.layout.custom_dialog, null)
            val alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog).setView(dialogView).show()
            val width = (resources.displayMetrics.widthPixels * 0.75).toInt()
            alertDialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            alertDialog.setCanceledOnTouchOutside(false)
            dialogView.getTvCustomText().text = "Something went wrong, please try again later."

            dialogView.getBtnOk().setOnClickListener {
                alertDialog.dismiss()
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
    }

}

fun AppCompatActivity.onError(resId: Int) {
    val message = getString(resId)
    onError(message)
}

fun AppCompatActivity.showInternetError() {
    showSnackBar(getString(R.string.err_internet))
}

/**
 * Attaches to the activity's content view and sets the snackbar's text to colorWhite before
 * showing it.
 */
private fun AppCompatActivity.showSnackBar(message: String) {
    val snackBar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).apply {
        val snackBarView = view
        val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(ContextCompat.getColor(this@showSnackBar, R.color.colorWhite))
    }
    snackBar.show()
}
