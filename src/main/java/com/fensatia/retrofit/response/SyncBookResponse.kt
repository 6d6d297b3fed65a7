/*
 * Carries a message, a file string and a sync_ts string.
 */
package com.fensatia.retrofit.response

data class SyncBookResponse(
    var message: String,
    var file: String,
    var sync_ts: String,

)
