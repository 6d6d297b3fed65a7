/*
 * Holds one href from the collection list inside Links.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Collection {

    @SerializedName("href")
    @Expose
    var href: String? = null

}
