/*
 * The file of one downloadable book entry: its name and its URL.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class File {

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("file")
    @Expose
    var file: String? = null

}
