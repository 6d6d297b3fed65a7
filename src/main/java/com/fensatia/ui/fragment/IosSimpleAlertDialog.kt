/*
 * Shows a one-button notice dialog and reports the tap to a MyDialogCloseListener. newInstance
 * writes the listener and texts into companion-object fields shared by every instance, then
 * returns a new fragment. initView reads those fields after the view is created.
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

class IosSimpleAlertDialog : DialogFragment() {
    companion object {
        /**
         * Set through newInstance; null once the process has been restarted, and then a tap only
         * closes the dialog.
         */
        var dialogListener: MyDialogCloseListener? = null
        var title: String = ""
        var subTitle: String = ""
        var positiveButton: String = ""

        fun newInstance(
            listener: MyDialogCloseListener,
            title: String,
            subTitle: String,
            positiveButton: String

            ): IosSimpleAlertDialog {
            dialogListener = listener
            this.title = title
            this.subTitle = subTitle
            this.positiveButton = positiveButton
            return IosSimpleAlertDialog()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ios_simple_alert_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        // A transparent window background lets the layout's own shape show; this is skipped when
        // no dialog window exists.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initView() {
        // With an empty subtitle the text view is GONE, so it takes no space.
        if (subTitle.isNotEmpty()) {
            this.tv_sub_title.visibility = View.VISIBLE
            this.tv_sub_title.text = subTitle
        } else {
            this.tv_sub_title.visibility = View.GONE
        }
        this.btn_yes.text = positiveButton
        this.btn_yes.setOnClickListener {

            // Always reports true, the only choice offered, then closes even if the state has
            // already been saved.
            dialogListener?.handleDialogClose(true)


            this@IosSimpleAlertDialog.dismissAllowingStateLoss()
        }


    }
}

private val Fragment.tv_sub_title: AppCompatTextView get() = this.requireView().findViewById(R.id.tv_sub_title)

private val Activity.tv_sub_title: AppCompatTextView get() = this.findViewById(R.id.tv_sub_title)
