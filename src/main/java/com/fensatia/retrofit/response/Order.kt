/*
 * Holds one href from the order list inside LinkMain.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Order {

    @SerializedName("href")
    @Expose
    var href: String? = null

}
