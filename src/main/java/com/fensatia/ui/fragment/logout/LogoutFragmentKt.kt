/*
 * Extension properties that find the logout dialog's yes and no buttons by id, on each read, from
 * a Fragment's view or an Activity.
 */
@file:JvmName("LogoutFragmentKt")

package com.fensatia.ui.fragment.logout

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.fensatia.R

val Fragment.btn_no:AppCompatButton get() = requireView().findViewById(R.id.btn_no)
val Activity.btn_no:AppCompatButton get() =  findViewById(R.id.btn_no)
val Activity.btn_yes:AppCompatButton get() =  findViewById(R.id.btn_yes)
val Fragment.btn_yes:AppCompatButton get() = requireView().findViewById(R.id.btn_yes)
