/*
 * Body for registering a push token, sent under the key device_token.
 */
package com.fensatia.retrofit.request

class FcmTokenRequest {
     var device_token:String=""
}
