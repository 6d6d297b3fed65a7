/*
 * Maps the _links object: collection, product and order each arrive as lists of href-only entries,
 * and each list is null when its key is absent.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LinkMain {

    @SerializedName("collection")
    @Expose
    var collection: List<BookCollection>? = null

    @SerializedName("product")
    @Expose
    var product: List<Product>? = null

    @SerializedName("order")
    @Expose
    var order: List<Order>? = null

}
