/*
 * Extension properties that find the feedback screen's views and the shared toolbar by id, for a
 * Fragment, an Activity or, for the toolbar parts, any View. Each read runs a new findViewById, so
 * nothing is cached.
 */
@file:JvmName("FeedBackFragmentKt")

package com.fensatia.ui.fragment.feedback

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.fensatia.R

/**
 * requireView throws when the fragment has no view, so the Fragment forms work only between
 * onCreateView and onDestroyView.
 */
val Fragment.btn_submit:AppCompatButton get() = requireView().findViewById(R.id.btn_submit)
val Activity.btn_submit:AppCompatButton get() =  findViewById(R.id.btn_submit)
val Fragment.ratingBar:RatingBar get() = requireView().findViewById(R.id.ratingBar)
val Activity.ratingBar:RatingBar get() =  findViewById(R.id.ratingBar)
val Fragment.container:FrameLayout get() = requireView().findViewById(R.id.container)
val Activity.container:FrameLayout get() =  findViewById(R.id.container)
val Activity.toolbar:Toolbar get() =  findViewById(R.id.toolbar)
val Fragment.toolbar:Toolbar get() = requireView().findViewById(R.id.toolbar)
val View.toolbar:Toolbar get() =  findViewById(R.id.toolbar)
val Activity.toolbar_title:TextView get() =  findViewById(R.id.toolbar_title)
val Fragment.toolbar_title:TextView get() = requireView().findViewById(R.id.toolbar_title)
/**
 * This searches only this view's own subtree, which is how the title is read off a toolbar.
 */
val View.toolbar_title:TextView get() =  findViewById(R.id.toolbar_title)
