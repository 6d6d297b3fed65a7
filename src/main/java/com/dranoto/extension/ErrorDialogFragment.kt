/*
 * Shows an error message in a non-cancelable, alert-styled dialog with one or two buttons. Builder
 * collects the message, the optional button titles and the listeners. build passes the texts
 * through the private newInstance into the fragment's argument Bundle and attaches the listeners
 * directly to the new instance. When the view is created, the texts are read back from the
 * arguments. A click on either button runs that button's listener, if one is set, and then
 * dismisses the dialog.
 */
package com.dranoto.extension

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.fensatia.R

class ErrorDialogFragment : DialogFragment(), View.OnClickListener {

    companion object {
        private val TAG = "ErrorDiloagFragment"
        private val KEY_ERROR_TEXT = "ERROR_TEXT"
        private val KEY_POSITIVE_TITLE = "POSITIVE_TITLE"
        private val KEY_NEGATIVE_TITLE = "NEGATIVE_TITLE"

        /**
         * Titles may be null. A null positive title later falls back to the ok string, and a null
         * negative title leaves the second button's visibility as the layout defines it.
         */
        private fun newInstance(errorText: String, positiveButtonTitle: String?, negativeButtonTitle: String?): ErrorDialogFragment {
            val arguments = Bundle()
            arguments.putString(KEY_ERROR_TEXT, errorText)
            arguments.putString(KEY_POSITIVE_TITLE, positiveButtonTitle)
            arguments.putString(KEY_NEGATIVE_TITLE, negativeButtonTitle)

            val fragment = ErrorDialogFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    /*
     * Bound widgets
     * */
    private var mTvError: TextView? = null
    private var mBtnOk: Button? = null
    private var mBtnCancel: Button? = null

    /*
     * Button titles
     * */
    private var mPositiveButtonTitle: String? = null
    private var mNegativeButtonTitle: String? = null

    /*
     * Button listeners
     * */
    private var mPositiveButtonListener: PositiveButtonListener? = null
    private var mNegativeButtonListener: NegativeButtonListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate because the style must be in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog_Alert)
    }

    /**
     * Replaces any earlier listener; it is read only when the positive button is clicked.
     */
    fun addPositiveButtonListener(listener: PositiveButtonListener) {
        mPositiveButtonListener = listener
    }

    fun addNegativeButtonListener(listener: NegativeButtonListener) {
        mNegativeButtonListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_error_diloag, container, false)
        // The title bar is removed before the inflated view is attached to the dialog.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches do not close the dialog, so it goes away only through
        // one of the buttons.
        isCancelable = false

        // Must run before the lines below, which dereference the bound widgets with !!.
        initView(view)

        // Set the error message
        mTvError!!.text = requireArguments().getString(KEY_ERROR_TEXT, "")

        // Set positive button title
        mBtnOk!!.text = requireArguments().getString(KEY_POSITIVE_TITLE, resources.getString(R.string.ok))

        // Show the second button only when a negative title was given
        val negativeTitle = requireArguments().getString(KEY_NEGATIVE_TITLE, "")
        // Bundle.getString returns the default also when null was stored. So a Builder with no
        // negative listener yields an empty title and the button is left untouched. A title such
        // as "Retry" sets the text and makes the button visible.
        if (!TextUtils.isEmpty(negativeTitle)) {
            mBtnCancel!!.text = negativeTitle
            mBtnCancel!!.visibility = View.VISIBLE
        }

        return view
    }

    private fun initView(view: View) {
        mTvError = view.findViewById(R.id.tv_error)
        mBtnOk = view.findViewById(R.id.btn_ok)
        mBtnCancel = view.findViewById(R.id.btn_cancel)

        // Both buttons go to onClick below, which tells them apart by view id.
        mBtnOk!!.setOnClickListener(this)
        mBtnCancel!!.setOnClickListener(this)
    }

    /**
     * The listener runs before dismiss, so the dialog is still showing when it is called. With no
     * listener set, a click only dismisses.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_ok -> {
                mPositiveButtonListener?.onClick()
                dismiss()
            }
            R.id.btn_cancel -> {
                mNegativeButtonListener?.onClick()
                dismiss()
            }
            else -> {
            }
        }
    }

    /**
     * Shows the dialog under the fixed TAG as its fragment tag.
     */
    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    /**
     * Each add call overwrites the earlier title and listener for that button and returns the
     * builder for chaining.
     */
    class Builder(private val errorMessage: String) {
        /*
         * Button titles
         * */
        private var mPositiveButtonTitle: String? = null
        private var mNegativeButtonTitle: String? = null

        /*
         * Button listeners
         * */
        private var mPositiveButtonListener: PositiveButtonListener? = null
        private var mNegativeButtonListener: NegativeButtonListener? = null

        fun addPositiveButtonListener(buttonTitle: String, listener: PositiveButtonListener): Builder {
            mPositiveButtonTitle = buttonTitle
            mPositiveButtonListener = listener
            return this
        }

        fun addNegativeButtonListener(buttonTitle: String, listener: NegativeButtonListener): Builder {
            mNegativeButtonTitle = buttonTitle
            mNegativeButtonListener = listener
            return this
        }

        fun build(): ErrorDialogFragment {
            val fragment = newInstance(errorMessage, mPositiveButtonTitle, mNegativeButtonTitle)
            // Listeners are kept only in fragment fields, while the message and titles are kept in
            // the arguments Bundle.
            mPositiveButtonListener?.let { fragment.addPositiveButtonListener(it) }
            mNegativeButtonListener?.let { fragment.addNegativeButtonListener(it) }

            return fragment
        }
    }

    /*
     * Listeners of the buttons
     * */
    interface PositiveButtonListener {
        fun onClick()
    }

    interface NegativeButtonListener {
        fun onClick()
    }
}
