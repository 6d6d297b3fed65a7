/*
 * Turns Retrofit's single Callback into separate outcome hooks. onResponse sorts each response by
 * HTTP status into success, empty, user-missing, unauthorized or failure. onFailure separates
 * NoConnectivityException from every other transport error. Error text comes from getErrorMessage,
 * which reads a JSON "message" field and, when that field is itself a JSON map, joins its values.
 * Any parsing problem falls back to one fixed default sentence. Subclasses must implement the five
 * abstract hooks; onProgress and onUserNotExist do nothing unless overridden.
 */
package com.fensatia.retrofit

import android.text.TextUtils
import com.google.gson.Gson
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class RemoteCallback<T> : Callback<T> {

    companion object {
        private const val DEFAULT_ERROR_MSG = "Sorry we are unable to reach server at this time."
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        when (response.code()) {
            // Only 200 to 203 count as success, and a null body there still goes to
            // onEmptyResponse. Other 2xx codes such as 206 reach the else branch and onFailed.
            200, 201, 202, 203 -> {
                if (response.body() != null)
                    onSuccess(response.body()!!)
                else {
                    onEmptyResponse()
                }
            }
            204 -> {
                onEmptyResponse()
            }
            // 444 is not a standard HTTP status; it is sent to onUserNotExist, which is empty by
            // default.
            444 -> {
                onUserNotExist(getErrorMessage(response))
            }
            401 -> {
                onUnauthorized(Throwable(getErrorMessage(response)))
            }
            else -> {
                onFailed(Throwable(getErrorMessage(response)))
            }
        }
    }

    private fun getErrorMessage(response: Response<T>?): String {
        // Falls back to the default text when there is no error body, when the body is not a JSON
        // object, or when reading it fails.
        return if (response == null || response.errorBody() == null) {
            DEFAULT_ERROR_MSG
        } else try {
            val jObjError = JSONObject(response.errorBody()!!.string())
            val msg = jObjError.optString("message", DEFAULT_ERROR_MSG)
            // The message may itself be a JSON map of field errors; join its values line by line
            try {
                var errorMessage = ""
                val gson = Gson()
                // If msg is plain text rather than a JSON object, fromJson throws and the catch
                // below returns msg unchanged. For example, {"email":["taken"],"name":["short"]}
                // yields "taken\nshort".
                val map = gson.fromJson(msg, Map::class.java)
                for (key in map.keys) {
                    if (errorMessage.isEmpty()) {
                        // The replace calls strip every bracket, even brackets inside the text. A
                        // list value ["a","b"] prints as "[a, b]" and becomes "a, b".
                        errorMessage = map[key].toString().replace("[", "").replace("]", "")
                    } else {
                        val value: String = map[key].toString().replace("[", "").replace("]", "")
                        errorMessage = "$errorMessage\n$value"
                    }
                }
                errorMessage
            } catch (e: Exception) {
                if (TextUtils.isEmpty(msg)) {
                    DEFAULT_ERROR_MSG
                } else {
                    msg
                }
            }


        } catch (e: JSONException) {
            DEFAULT_ERROR_MSG
        } catch (e: IOException) {
            DEFAULT_ERROR_MSG
        }

    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        // The throwable's own message is never passed on; every failure other than no connectivity
        // reports the default text.
        when (t) {
            is NoConnectivityException -> {
                onInternetFailed()
            }
            else -> {
                onFailed(Throwable(DEFAULT_ERROR_MSG))
            }
        }
    }

    /**
     * Optional hook with an empty default; nothing in this class calls it.
     */
    open fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {}
    open fun onUserNotExist(message: String)
    {

    }
    abstract fun onInternetFailed()
    abstract fun onEmptyResponse()
    abstract fun onSuccess(response: T?)
    abstract fun onUnauthorized(throwable: Throwable)
    abstract fun onFailed(throwable: Throwable)
}
