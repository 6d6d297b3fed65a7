/*
 * Gives typed access to the sign-in layout's views by ID, each as an extension property on both
 * Activity and Fragment, and the JvmName sets the Java class that holds them. Every read calls
 * findViewById again without caching. The Fragment versions go through requireView(), which throws
 * unless the fragment currently has a view.
 */
@file:JvmName("SignInActivityKt")

package com.fensatia.ui

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.fensatia.R

/**
 * The view with this ID must be an AppCompatButton, or reading the property fails.
 */
internal val Activity.btn_sign_in: AppCompatButton
	get() = findViewById(R.id.btn_sign_in)

internal val Fragment.btn_sign_in: AppCompatButton
	get() = requireView().findViewById(R.id.btn_sign_in)

internal val Activity.et_password: AppCompatEditText
	get() = findViewById(R.id.et_password)

internal val Fragment.et_password: AppCompatEditText
	get() = requireView().findViewById(R.id.et_password)

internal val Activity.et_user_name: AppCompatEditText
	get() = findViewById(R.id.et_user_name)

internal val Fragment.et_user_name: AppCompatEditText
	get() = requireView().findViewById(R.id.et_user_name)

internal val Activity.tv_create_acount: AppCompatTextView
	get() = findViewById(R.id.tv_create_acount)

internal val Fragment.tv_create_acount: AppCompatTextView
	get() = requireView().findViewById(R.id.tv_create_acount)

internal val Activity.tv_forgot_password: AppCompatTextView
	get() = findViewById(R.id.tv_forgot_password)

internal val Fragment.tv_forgot_password: AppCompatTextView
	get() = requireView().findViewById(R.id.tv_forgot_password)
