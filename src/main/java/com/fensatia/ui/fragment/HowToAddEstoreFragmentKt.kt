/*
 * Looks up the close image view by id on each access, from a fragment's view via requireView or
 * from an activity's content.
 */
@file:JvmName("HowToAddEstoreFragmentKt")

package com.fensatia.ui.fragment

import android.app.Activity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.fensatia.R

private val Fragment.iv_close: AppCompatImageView get() = this.requireView().findViewById(R.id.iv_close)

private val Activity.iv_close: AppCompatImageView get() = this.findViewById(R.id.iv_close)
