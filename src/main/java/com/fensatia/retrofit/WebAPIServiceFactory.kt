/*
 * Builds the Retrofit WebAPIService: Gson bodies, the base URL from the base_url setting (this
 * machine's stand-in server by default), the stored token on every request, and a
 * NoConnectivityException instead of a request while the device is offline.
 */
package com.fensatia.retrofit

import android.os.Handler
import android.os.Looper
import com.fensatia.AppClass
import com.fensatia.R
import com.fensatia.utils.PreferenceHelper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebAPIServiceFactory private constructor() {

    fun makeServiceFactory(): WebAPIService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                if (!AppClass.getInstance().isNetworkAvailable()) throw NoConnectivityException()
                val request = chain.request().newBuilder()
                val token = PreferenceHelper.getInstance().authToken
                if (!token.isNullOrEmpty()) request.header("Authorization", "Token $token")
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(AppClass.getInstance().getString(R.string.base_url))
            .client(client)
            // replies reach the callbacks on the main thread, as Retrofit does on a device
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WebAPIService::class.java)
    }

    companion object {
        fun newInstance() = WebAPIServiceFactory()
    }
}
