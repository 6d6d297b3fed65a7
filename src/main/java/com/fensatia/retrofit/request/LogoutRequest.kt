/*
 * Logout body carrying the same type and device_id fields that login sends.
 */
package com.fensatia.retrofit.request

data class LogoutRequest(
    var type:Int,
    var device_id: String,
)
