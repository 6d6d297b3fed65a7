/*
 * An IOException with a fixed message; RemoteCallback.onFailure sends it to onInternetFailed
 * rather than onFailed.
 */
package com.fensatia.retrofit

import java.io.IOException

class NoConnectivityException : IOException() {
    // You can send any message whatever you
    // want from here.
    override val message: String
        get() = "No connectivity exception"
}
