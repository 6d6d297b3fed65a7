/*
 * Wraps one ProgressDialog behind a shared instance with chainable setup calls. create() builds a
 * fresh dialog for a context, the with and cancelable calls configure it, and show() or hide()
 * toggle it.
 */
package com.fensatia.utils

import android.app.ProgressDialog
import android.content.Context
import com.fensatia.R

class ProgressDialogUtils {

    private var progressDialog: ProgressDialog? = null

    /**
     * Replaces any earlier dialog, so hide() only reaches the most recent one. The other builder
     * calls do nothing until this has run.
     */
    fun create(context: Context): ProgressDialogUtils {
        progressDialog = ProgressDialog(context, R.style.MyGravity)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return this
    }

    fun withTitle(title: String): ProgressDialogUtils {
        progressDialog?.setTitle(title)
        return this
    }

    fun withMessage(message: String): ProgressDialogUtils {
        progressDialog?.setMessage(message)
        return this
    }

    fun cancelable(isCancelable: Boolean): ProgressDialogUtils {
        progressDialog?.setCancelable(isCancelable)
        return this
    }

    /**
     * Shows only when the dialog is not already visible, so repeated calls open no second window.
     */
    fun show() {
        if (progressDialog != null) {
            if (!progressDialog!!.isShowing)
                progressDialog?.show()
        }
    }

    fun hide() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing)
                progressDialog?.dismiss()
        }
    }

    companion object {

        private var instance: ProgressDialogUtils? = null

        fun getInstance(): ProgressDialogUtils {
            if (instance == null) {
                instance = ProgressDialogUtils()
            }
            return instance!!
        }
    }
}
