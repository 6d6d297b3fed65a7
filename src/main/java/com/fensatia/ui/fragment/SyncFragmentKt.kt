/*
 * Extension properties look up the yes and no buttons by id on every read, for Activities and
 * Fragments alike. The Fragment versions need an existing view because they use requireView.
 */
@file:JvmName("SyncFragmentKt")

package com.fensatia.ui.fragment

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.fensatia.R

internal val Activity.btn_no: AppCompatButton
    get() = findViewById(R.id.btn_no)

internal val Activity.btn_yes: AppCompatButton
    get() = findViewById(R.id.btn_yes)

internal val Fragment.btn_no: AppCompatButton
    get() = requireView().findViewById(R.id.btn_no)

internal val Fragment.btn_yes: AppCompatButton
    get() = requireView().findViewById(R.id.btn_yes)
