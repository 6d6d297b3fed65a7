/*
 * Data class, so records with equal fields compare equal and share a hash code.
 */
package com.fensatia.retrofit.request

data class UpdateBookNew(
    var id:Int,
    var sync_ts:String,
    var json_file:String,
    var isUpdated:Boolean
)
