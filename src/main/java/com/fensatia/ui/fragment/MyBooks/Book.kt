/*
 * Mutable record of one book's metadata, file paths and local status flags.
 */
package com.fensatia.ui.fragment.MyBooks

/**
 * Only isUpdated and isDownloaded default to false; only sync_ts and enc_key accept null.
 */
data class Book(
    var id: Int,
    var title: String,
    var cover: String,
    var pdf: String,
    var eisbn: String,
    var author: String,
    var publisher: String,
    var json_file: String,
    var isUpdated: Boolean = false,
    var isDownloaded: Boolean = false,
    var sync_ts: String?,
    var enc_key: String?
)
