/*
 * Callback contract for clicks on recycler items and for showing an empty-data view chosen by
 * resource id.
 */
package com.lorneza.listener

import android.view.View

interface BaseRecyclerListener<T> {
    fun onRecyclerItemClick(view: View?, position: Int, item: T?)
    fun showEmptyDataView(resId: Int)
}
