/*
 * Callback through which a search action hands the entered text to its handler.
 */
package com.lorneza.listener

interface GlobalSearchListener<T> {
    fun onSearchClick(searchText: String)
}
