/*
 * Holds one href from the self list inside Links.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Self {

    @SerializedName("href")
    @Expose
    var href: String? = null

}
