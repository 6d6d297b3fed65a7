/*
 * Looks up the widgets of one screen by resource id through Kotlin extension properties, with one
 * variant on Fragment that searches the fragment's root view and one on Activity that searches the
 * activity's window. No property caches its result: every read runs a fresh findViewById, so
 * repeated reads in a loop or hot path repeat the tree search. The Fragment variants go through
 * requireView(), so they may only be read while the fragment has a view, between onCreateView
 * returning one and onDestroyView. The JvmName annotation fixes the Java class name that holds
 * these members.
 */
@file:JvmName("MyBooksFragmentKt")

package com.fensatia.ui.fragment.MyBooks

import android.app.Activity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.fensatia.R
import com.fensatia.custom.singleChoiceBottomSheet.CustomSpinner

/**
 * The Fragment variant calls requireView() first, so reading it before the view exists or after it
 * is destroyed throws IllegalStateException instead of returning a stale widget.
 */
private val Fragment.img1: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img1)
/**
 * The Activity variant searches the window's content, so it finds the id only once setContentView
 * or an attached fragment has inflated a layout that contains it.
 */
private val Activity.img1: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img1)

/**
 * img1 to img6 follow one pattern with ids matching their names; adding a seventh slot needs both
 * a new id in the layout and a new Fragment and Activity pair here.
 */
private val Fragment.img2: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img2)
private val Activity.img2: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img2)

private val Fragment.img3: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img3)
private val Activity.img3: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img3)

private val Fragment.img4: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img4)
private val Activity.img4: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img4)

private val Fragment.img5: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img5)
private val Activity.img5: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img5)

private val Fragment.img6: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img6)
private val Activity.img6: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img6)


/**
 * The iv_delete_N and iv_download_N pairs run 1 to 6, the same numbering as img1 to img6, so code
 * that picks a slot by number must keep all three families in step.
 */
private val Fragment.iv_delete_1: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_delete_1)
private val Activity.iv_delete_1: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_delete_1)

private val Fragment.iv_download_1: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_download_1)
private val Activity.iv_download_1: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_download_1)

private val Fragment.iv_delete_2: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_delete_2)
private val Activity.iv_delete_2: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_delete_2)

private val Fragment.iv_download_2: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_download_2)
private val Activity.iv_download_2: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_download_2)

private val Fragment.iv_delete_3: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_delete_3)
private val Activity.iv_delete_3: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_delete_3)

private val Fragment.iv_download_3: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_download_3)
private val Activity.iv_download_3: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_download_3)


private val Fragment.iv_delete_4: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_delete_4)
private val Activity.iv_delete_4: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_delete_4)

private val Fragment.iv_download_4: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_download_4)
private val Activity.iv_download_4: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_download_4)

private val Fragment.iv_delete_5: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_delete_5)
private val Activity.iv_delete_5: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_delete_5)

private val Fragment.iv_download_5: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_download_5)
private val Activity.iv_download_5: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_download_5)

private val Fragment.iv_delete_6: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_delete_6)
private val Activity.iv_delete_6: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_delete_6)

private val Fragment.iv_download_6: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.iv_download_6)
private val Activity.iv_download_6: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.iv_download_6)


/**
 * The six fm_N containers are typed as FrameLayout; if the layout declares a different view class
 * under the same id, the cast made at the call site throws ClassCastException when the property is
 * read.
 */
private val Fragment.fm_1: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_1)
private val Activity.fm_1: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_1)

private val Fragment.fm_2: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_2)
private val Activity.fm_2: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_2)

private val Fragment.fm_3: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_3)
private val Activity.fm_3: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_3)

private val Fragment.fm_4: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_4)
private val Activity.fm_4: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_4)

private val Fragment.fm_5: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_5)
private val Activity.fm_5: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_5)

private val Fragment.fm_6: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_6)
private val Activity.fm_6: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_6)


/**
 * Typed as an image view despite the btn prefix, so any layout change that swaps it for a button
 * widget must change this type too.
 */
private val Fragment.btn_refresh_books: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.btn_refresh_books)
private val Activity.btn_refresh_books: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.btn_refresh_books)


/**
 * The img_left and img_right pair follow the same lookup rule: each read is a separate search, so
 * a caller that needs the view several times should keep it in a local value.
 */
private val Fragment.img_left: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img_left)
private val Activity.img_left: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img_left)

private val Fragment.img_right: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img_right)
private val Activity.img_right: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img_right)


/**
 * The fm_search container and the img_search icon are separate ids, so showing or hiding one does
 * not affect the other unless the layout nests them.
 */
private val Fragment.fm_search: FrameLayout get() = requireView().findViewById<FrameLayout>(R.id.fm_search)
private val Activity.fm_search: FrameLayout get() = this.findViewById<FrameLayout>(R.id.fm_search)

/**
 * Same fresh-lookup rule as the other properties; while the fragment has no view, reading this
 * throws.
 */
private val Fragment.img_search: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img_search)
private val Activity.img_search: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img_search)


/**
 * Returned as AppCompatEditText; its text is an Editable that may be null or empty, and this
 * getter does nothing to guard against that.
 */
private val Fragment.et_search: AppCompatEditText get() = requireView().findViewById<AppCompatEditText>(R.id.et_search)
private val Activity.et_search: AppCompatEditText get() = this.findViewById<AppCompatEditText>(R.id.et_search)

/**
 * Each of these properties is private, so only code in this file can read it, and Fragment and
 * Activity callers both reach the same id by the same name.
 */
private val Fragment.img_clear_search: AppCompatImageView get() = requireView().findViewById<AppCompatImageView>(R.id.img_clear_search)
private val Activity.img_clear_search: AppCompatImageView get() = this.findViewById<AppCompatImageView>(R.id.img_clear_search)


/**
 * Typed as CustomSpinner from the project's single-choice bottom sheet package, so the layout must
 * declare that exact class under this id or reading the property fails with a cast error.
 */
private val Fragment.spinner: CustomSpinner get() = requireView().findViewById<CustomSpinner>(R.id.spinner)
private val Activity.spinner: CustomSpinner get() = this.findViewById<CustomSpinner>(R.id.spinner)
