/*
 * JSON body for a password change, with snake_case keys set by SerializedName.
 */
package com.fensatia.retrofit.request

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("old_password")
    var oldPassword: String,
    @SerializedName("new_password")
    var newPassword: String,
)
