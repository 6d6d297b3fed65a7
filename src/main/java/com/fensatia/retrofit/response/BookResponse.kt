/*
 * Maps one downloadable book entry through Gson, binding each @Expose field to the snake_case JSON
 * key named in its @SerializedName. Every mapped field starts null, so any key missing from the
 * reply stays null and callers must null-check. The _links object nests into LinkMain, which lists
 * the collection, product and order hrefs.
 */
package com.fensatia.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BookResponse {

    @SerializedName("access_expires")
    @Expose
    var accessExpires: String? = null

    @SerializedName("access_expires_gmt")
    @Expose
    var accessExpiresGmt: String? = null

    @SerializedName("download_id")
    @Expose
    var downloadId: String? = null

    @SerializedName("download_name")
    @Expose
    var downloadName: String? = null

    @SerializedName("download_url")
    @Expose
    var downloadUrl: String? = null

    @SerializedName("downloads_remaining")
    @Expose
    var downloadsRemaining: String? = null

    @SerializedName("file")
    @Expose
    var file: File? = null

 var url : String =
    "https://i.picsum.photos/id/866/200/300.jpg?hmac=rcadCENKh4rD6MAp6V_ma-AyWv641M4iiOpe1RyFHeI"

    @SerializedName("order_id")
    @Expose
    var orderId: Int? = null

    @SerializedName("product_id")
    @Expose
    var productId: Int? = null

    @SerializedName("product_name")
    @Expose
    var productName: String? = null

    @SerializedName("order_key")
    @Expose
    var orderKey: String? = null

    @SerializedName("_links")
    @Expose
    var links: LinkMain? = null

}
