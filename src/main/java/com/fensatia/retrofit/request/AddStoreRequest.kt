/*
 * The account on an e-store that the user links: its email and password.
 */
package com.fensatia.retrofit.request

data class AddStoreRequest(
    var email: String,
    var password: String
)
