/*
 * Looks up the e-store form's views by resource id: the add button, close button, password, user
 * name and search fields. Each lookup works from either a fragment's view or an activity's
 * content.
 */
@file:JvmName("AddEstoreFragmentKt")

package com.fensatia.ui.fragment

import android.app.Activity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.fensatia.R

/**
 * Each access calls findViewById again and caches nothing; requireView throws
 * IllegalStateException when the fragment has no view.
 */
private val Fragment.iv_close: AppCompatImageButton get() = this.requireView().findViewById(R.id.iv_close)

private val Fragment.et_password: AppCompatEditText get() = this.requireView().findViewById(R.id.et_password)

private val Fragment.et_user_name: AppCompatEditText get() = this.requireView().findViewById(R.id.et_user_name)

private val Fragment.et_search: AppCompatEditText get() = this.requireView().findViewById(R.id.et_search)

/**
 * Activity variants search the activity's content instead, using the same ids and types.
 */
private val Activity.iv_close: AppCompatImageButton get() = this.findViewById(R.id.iv_close)

private val Activity.et_password: AppCompatEditText get() = this.findViewById(R.id.et_password)

private val Activity.et_user_name: AppCompatEditText get() = this.findViewById(R.id.et_user_name)

private val Activity.et_search: AppCompatEditText get() = this.findViewById(R.id.et_search)
