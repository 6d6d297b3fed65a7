/*
 * Pairs a store id with its name, declared Comparable through compareTo: stores order by name.
 */
package com.fensatia.retrofit.response

data class StoreResponse(
    var id: Int,
    var name: String,

):Comparable<StoreResponse>{
    override fun compareTo(other: StoreResponse): Int {
        return name.compareTo(other.name)
    }
}
