/*
 * Holds one href from the product list inside LinkMain.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Product {

    @SerializedName("href")
    @Expose
    var href: String? = null

}
