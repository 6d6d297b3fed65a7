/*
 * A bottom sheet that lists items by one of their fields, with the selected position marked. A tap
 * hands the position and item to the listener and closes the sheet.
 */
package com.fensatia.singleChoiceBottomSheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * All state lives in plain fields that Builder.build fills. None of it goes into the fragment's
 * arguments.
 */
class SingleChoiceBottomSheet<T : Any> : BottomSheetDialogFragment() {

    private var title = ""
    private var items: List<T> = emptyList()
    private var fieldName = ""
    /**
     * A value of -1 leaves every row unchecked, because row positions start at 0.
     */
    private var selectedPos = -1
    private var listener: ((Int, T) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(requireContext())
        root.orientation = LinearLayout.VERTICAL
        val heading = inflater.inflate(android.R.layout.simple_list_item_1, root, false) as TextView
        heading.text = title
        root.addView(heading)
        // Rows are added in list order after the heading, so pos is the item's index in items. An
        // empty list shows only the heading.
        items.forEachIndexed { pos, item ->
            val row = inflater.inflate(android.R.layout.simple_list_item_single_choice, root, false) as CheckedTextView
            row.text = label(item)
            row.isChecked = pos == selectedPos
            row.setOnClickListener {
                // The listener runs before the sheet is dismissed, with the same index and item
                // the row was built from.
                listener?.invoke(pos, item)
                dismissAllowingStateLoss()
            }
            root.addView(row)
        }
        return root
    }

    /** The item's field named by addFieldName, or the item itself when there is no such field. */
    private fun label(item: T): String = try {
        // getDeclaredField looks only at the item's own class and not its superclasses. An empty
        // fieldName throws NoSuchFieldException and so falls back to toString. For example, with
        // fieldName "name", an item whose name field holds "Kindle" shows as Kindle.
        item.javaClass.getDeclaredField(fieldName).apply { isAccessible = true }.get(item).toString()
    } catch (e: NoSuchFieldException) {
        item.toString()
    }

    /**
     * The listener is fixed when the builder is created. If a setter is never called, its default
     * stays: empty title, no items, no field name, no selected row.
     */
    class Builder<T : Any>(private val listener: (Int, T) -> Unit) {
        private var title = ""
        private var items: List<T> = emptyList()
        private var fieldName = ""
        private var selectedPos = -1

        fun addDialogTitle(title: String) = apply { this.title = title }

        fun addItems(items: List<T>) = apply { this.items = items }

        fun addFieldName(fieldName: String) = apply { this.fieldName = fieldName }

        fun setSelectedItemPos(pos: Int) = apply { selectedPos = pos }

        /**
         * Reads the builder's values at the moment build is called, so setters called on the
         * builder afterwards do not change this sheet.
         */
        fun build() = SingleChoiceBottomSheet<T>().also {
            it.title = title
            it.items = items
            it.fieldName = fieldName
            it.selectedPos = selectedPos
            it.listener = listener
        }
    }
}
