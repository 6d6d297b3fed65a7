/*
 * A dialog that explains how to link an e-store; its close icon dismisses it.
 */
package com.fensatia.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.fensatia.R

/**
 * Holds no state of its own. newInstance takes no arguments and everything shown comes from the
 * layout.
 */
class HowToAddEstoreFragment : DialogFragment() {

    companion object {
        fun newInstance() = HowToAddEstoreFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_how_to_add_estore, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // dismissAllowingStateLoss lets a tap that comes after the host has saved its state close
        // the dialog without an IllegalStateException.
        view.findViewById<View>(R.id.iv_close).setOnClickListener { dismissAllowingStateLoss() }
        super.onViewCreated(view, savedInstanceState)
    }
}
