/*
 * Gson fills code and message by field name, and both keep "" when absent.
 */
package com.fensatia.retrofit.response

class UpdateVersionResponse {

    var code: String =""

   var message:String = ""
}
