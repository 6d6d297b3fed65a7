/*
 * Declares file-private extension properties that look up the main screen's views (container,
 * toolbar, drawer, title and navigation view) by resource id. Each getter runs a fresh
 * findViewById on every access instead of holding a reference.
 */
package com.fensatia.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.fensatia.R
import com.google.android.material.navigation.NavigationView

private val Activity.container: FrameLayout
    get() = findViewById(R.id.container)

private val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

private val Activity.drawer_layout: DrawerLayout
    get() = findViewById(R.id.drawer_layout)

private val Activity.toolbar_title: TextView
    get() = findViewById(R.id.toolbar_title)

private val Activity.nav_view: NavigationView
    get() = findViewById(R.id.nav_view)

/**
 * These go through requireView, so reading them throws before the fragment's view exists or after
 * it is destroyed.
 */
private val Fragment.container: FrameLayout
    get() = requireView().findViewById(R.id.container)

private val Fragment.toolbar: Toolbar
    get() = requireView().findViewById(R.id.toolbar)

private val Fragment.drawer_layout: DrawerLayout
    get() = requireView().findViewById(R.id.drawer_layout)

private val Fragment.toolbar_title: TextView
    get() = requireView().findViewById(R.id.toolbar_title)

private val Fragment.nav_view: NavigationView
    get() = requireView().findViewById(R.id.nav_view)
