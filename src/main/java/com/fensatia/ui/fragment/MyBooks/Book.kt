/*
 * Mutable record of one book's metadata, file paths and local status flags.
 */
package com.fensatia.ui.fragment.MyBooks

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only isUpdated and isDownloaded default to false; only sync_ts and enc_key accept null.
 */
@Entity(tableName = "book")
data class Book(
    @PrimaryKey @ColumnInfo(name = "Id") var id: Int,
    var title: String,
    var cover: String,
    var pdf: String,
    var eisbn: String,
    var author: String,
    var publisher: String,
    var json_file: String,
    @ColumnInfo(name = "Flag") var isUpdated: Boolean = false,
    @ColumnInfo(name = "Downloaded") var isDownloaded: Boolean = false,
    @ColumnInfo(name = "DownloadUpdateDateTime") var sync_ts: String?,
    var enc_key: String?
)
