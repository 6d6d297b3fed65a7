/*
 * Pairs a user's name with content as two mutable, non-null strings.
 */
package com.fensatia.retrofit

data class Model(
    var name: String,
    var content: String
)
