/*
 * Holds one href entry from the collection list inside LinkMain.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BookCollection {

    @SerializedName("href")
    @Expose
    var href: String? = null

}
