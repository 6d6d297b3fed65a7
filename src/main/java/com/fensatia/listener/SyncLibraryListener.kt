/*
 * Reports a library sync outcome: the synced books, or an error message.
 */
package com.fensatia.listener

import com.fensatia.ui.fragment.MyBooks.Book

interface SyncLibraryListener {
    fun onSuccess(books: ArrayList<Book>)
    fun onSyncError(message: String)
}
