/*
 * Carries an id, its sync_ts string and a json_file string.
 */
package com.fensatia.retrofit.response

data class CheckSyncUpdateResponse(
    var id: Int,
    var sync_ts: String,
    var json_file: String,

    )
