/*
 * Pairs a store id with its store string, mapped by property name.
 */
package com.fensatia.retrofit.response

data class Store(
    var id: Int,
    var store: String,

)
