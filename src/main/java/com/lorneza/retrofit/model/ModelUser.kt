/*
 * Pairs a user's name with content as two mutable, non-null strings.
 */
package com.lorneza.retrofit.model

data class ModelUser(
    var name: String,
    var content: String
)
