/*
 * Body for the version check; app_version is sent under its own field name.
 */
package com.fensatia.retrofit.request

class UpdateVersionRequest {
    var app_version:String=""
}
