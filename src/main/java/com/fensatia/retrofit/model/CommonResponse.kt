/*
 * The server's plain reply: one message.
 */
package com.fensatia.retrofit.model

data class CommonResponse(
    var message: String?
)
