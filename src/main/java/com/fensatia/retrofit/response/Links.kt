/*
 * Links shape whose collection and self keys each hold lists of href-only entries.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Links {

    @SerializedName("collection")
    @Expose
    var collection: List<Collection>? = null

    @SerializedName("self")
    @Expose
    var self: List<Self>? = null

}
