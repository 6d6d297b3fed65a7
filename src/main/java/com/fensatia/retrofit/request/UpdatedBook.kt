/*
 * Pairs a book id with a sync_ts string, serialized under those property names.
 */
package com.fensatia.retrofit.request

data class UpdatedBook(
    var id: Int,
    var sync_ts: String,
)
