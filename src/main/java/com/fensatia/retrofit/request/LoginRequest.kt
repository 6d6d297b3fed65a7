/*
 * Login body; with no SerializedName, each property name, such as device_id, becomes its key.
 */
package com.fensatia.retrofit.request

data class LoginRequest(
    var email: String,
    var password: String,
    var type: Int,
    var device_id: String,
    var info: String
)
