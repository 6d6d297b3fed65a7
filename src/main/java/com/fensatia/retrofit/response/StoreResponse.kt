/*
 * Pairs a store id with its name, declared Comparable through compareTo.
 */
package com.fensatia.retrofit.response

data class StoreResponse(
    var id: Int,
    var name: String,

):Comparable<StoreResponse>{
    override fun compareTo(other: StoreResponse): Int {
        return 1
    }
}
