/*
 * A Spinner that tells its listener when its drop-down opens and when it closes again.
 */
package com.fensatia.custom.singleChoiceBottomSheet

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatSpinner

class CustomSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    interface OnSpinnerEventsListener {
        fun onSpinnerOpened(spin: Spinner)
        fun onSpinnerClosed(spin: Spinner)
    }

    private var listener: OnSpinnerEventsListener? = null
    private var opened = false

    fun setSpinnerEventsListener(listener: OnSpinnerEventsListener) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        opened = true
        listener?.onSpinnerOpened(this)
        return super.performClick()
    }

    /** The drop-down has closed once the spinner's window has the focus back. */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (opened && hasWindowFocus) {
            opened = false
            listener?.onSpinnerClosed(this)
        }
    }
}
