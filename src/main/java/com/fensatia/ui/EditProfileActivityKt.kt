/*
 * Gives activities and fragments typed, named access to the views of the edit profile layout and
 * its toolbar. Each property looks its view up again on every read, with nothing cached, and the
 * cast to the declared type happens at that lookup. The Activity versions search the activity's
 * content views, while the Fragment versions go through requireView, so they only work while the
 * fragment has a view.
 */
package com.fensatia.ui

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import android.widget.TextView
import com.fensatia.R

/**
 * The internal properties can be used elsewhere in the module, as EditProfileActivity does; the
 * private ones are visible only inside this file.
 */
internal val Activity.btn_edit_profile: AppCompatButton
    get() = findViewById(R.id.btn_edit_profile)

internal val Activity.et_email: AppCompatEditText
    get() = findViewById(R.id.et_email)

internal val Activity.img_profile: AppCompatImageView
    get() = findViewById(R.id.img_profile)

private val Activity.tb_title: TextView
    get() = findViewById(R.id.tb_title)

private val Activity.toolbar_aaa: Toolbar
    get() = findViewById(R.id.toolbar_aaa)

/**
 * requireView throws IllegalStateException if read before the fragment has created its view or
 * after that view is destroyed.
 */
private val Fragment.tb_title: TextView
    get() =  requireView().findViewById(R.id.tb_title)

private val Fragment.toolbar_aaa: Toolbar
    get() = requireView().findViewById(R.id.toolbar_aaa)

private val Fragment.btn_edit_profile: AppCompatButton
    get() = requireView().findViewById(R.id.btn_edit_profile)

private val Fragment.et_email: AppCompatEditText
    get() = requireView().findViewById(R.id.et_email)

private val Fragment.img_profile: AppCompatImageView
    get() = requireView().findViewById(R.id.img_profile)
