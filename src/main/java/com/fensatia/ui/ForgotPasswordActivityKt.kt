/*
 * Typed view accessors for the forgot password layout, each repeating findViewById on every read.
 * The internal Activity properties serve ForgotPasswordActivity, while the private Fragment ones
 * call requireView and so need a fragment whose view exists.
 */
package com.fensatia.ui

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.fensatia.R

internal val Activity.btn_reset_password: AppCompatButton
    get() = findViewById(R.id.btn_reset_password)

private val Fragment.ic_back: AppCompatImageView
    get() = requireView().findViewById(R.id.ic_back)

private val Fragment.btn_reset_password: AppCompatButton
    get() = requireView().findViewById(R.id.btn_reset_password)

private val Fragment.user_mail: AppCompatEditText
    get() = requireView().findViewById(R.id.user_mail)

/**
 * The back control is an image view with a click listener, not a toolbar navigation button.
 */
internal val Activity.ic_back: AppCompatImageView
    get() = findViewById(R.id.ic_back)

internal val Activity.user_mail: AppCompatEditText
    get() = findViewById(R.id.user_mail)
