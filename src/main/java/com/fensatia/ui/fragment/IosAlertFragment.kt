/*
 * Shows a two-button confirmation dialog and reports the user's choice to a MyDialogCloseListener.
 * newInstance writes the listener and texts into companion-object fields shared by every instance,
 * then returns a new fragment. initView reads those fields once the view exists, so the latest
 * newInstance call decides what is shown. Either button calls the listener with true or false,
 * then dismisses the dialog.
 */
package com.fensatia.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.fensatia.R
import com.fensatia.listener.MyDialogCloseListener

class IosAlertFragment : DialogFragment() {

    companion object {
        /**
         * Set through newInstance; null once the process has been restarted, and then a tap only
         * closes the dialog.
         */
        var dialogListener: MyDialogCloseListener? = null
        var title: String = ""
        var subTitle: String = ""
        var positiveButton: String = ""
        var negativeButton: String = ""

        fun newInstance(
            listener: MyDialogCloseListener,
            title: String, subTitle: String,
            positiveButton: String,
            negativeButton: String,

            ): IosAlertFragment {
            dialogListener = listener
            this.title = title
            this.subTitle = subTitle
            this.positiveButton = positiveButton
            this.negativeButton = negativeButton
            return IosAlertFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ios_alert, container, false)
    }

    /**
     * initView runs here because the lookups use requireView, which only succeeds once
     * onCreateView has returned the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        // Clears the window background so only the layout's own drawing shows; skipped when dialog
        // or its window is null.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        // An empty subtitle is hidden with GONE, so it takes no layout space.
        if (subTitle.isNotEmpty()) {
            this.tv_sub_title.visibility = View.VISIBLE
            this.tv_sub_title.text = subTitle
        } else {
            this.tv_sub_title.visibility = View.GONE
        }

        this.btn_yes.text = positiveButton
        this.btn_no.text = negativeButton
        this.btn_yes.setOnClickListener {

            // The listener hears the choice before the dismiss; dismissAllowingStateLoss closes
            // the dialog even after the host state has been saved.
            dialogListener?.handleDialogClose(true)

            this@IosAlertFragment.dismissAllowingStateLoss()
        }

        this.btn_no.setOnClickListener {

            dialogListener?.handleDialogClose(false)

            this@IosAlertFragment.dismissAllowingStateLoss()
        }
    }
}

private val Fragment.tv_sub_title: AppCompatTextView get() = this.requireView().findViewById(R.id.tv_sub_title)

private val Activity.tv_sub_title: AppCompatTextView get() = this.findViewById(R.id.tv_sub_title)
