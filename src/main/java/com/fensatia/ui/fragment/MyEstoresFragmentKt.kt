/*
 * Extension properties that find the e-store screen's buttons, store list, URL text and no-data
 * label by id. They are defined twice: once on an Activity's content views and once on a
 * Fragment's root view. Nothing is cached, so each read repeats the lookup.
 */
@file:JvmName("MyEstoresFragmentKt")

package com.fensatia.ui.fragment

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fensatia.R

internal val Activity.btn_add_e_store: AppCompatButton
    get() = findViewById(R.id.btn_add_e_store)

internal val Activity.btn_how_to_add: AppCompatButton
    get() = findViewById(R.id.btn_how_to_add)

internal val Activity.btn_my_books: AppCompatButton
    get() = findViewById(R.id.btn_my_books)

internal val Activity.rv_stores: RecyclerView
    get() = findViewById(R.id.rv_stores)

internal val Activity.showUrl: AppCompatTextView
    get() = findViewById(R.id.showUrl)

internal val Activity.tv_No_Data: TextView
    get() = findViewById(R.id.tv_No_Data)

/**
 * The Fragment variants go through requireView, so reading them before the fragment's view exists,
 * or after it is destroyed, throws an IllegalStateException.
 */
internal val Fragment.btn_add_e_store: AppCompatButton
    get() = requireView().findViewById(R.id.btn_add_e_store)

internal val Fragment.btn_how_to_add: AppCompatButton
    get() = requireView().findViewById(R.id.btn_how_to_add)

internal val Fragment.btn_my_books: AppCompatButton
    get() = requireView().findViewById(R.id.btn_my_books)

internal val Fragment.rv_stores: RecyclerView
    get() = requireView().findViewById(R.id.rv_stores)

internal val Fragment.showUrl: AppCompatTextView
    get() = requireView().findViewById(R.id.showUrl)

internal val Fragment.tv_No_Data: TextView
    get() = requireView().findViewById(R.id.tv_No_Data)
