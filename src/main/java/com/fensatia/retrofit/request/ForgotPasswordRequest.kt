/*
 * Body of a password reset request: the account's email.
 */
package com.fensatia.retrofit.request

data class ForgotPasswordRequest(
    var email: String
)
