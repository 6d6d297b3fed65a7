/*
 * Keeps the signed-in user's session, tokens, profile and download state in one private
 * SharedPreferences file, and exposes each value as a typed property. A single shared instance
 * comes from getInstance(). Every getter reads straight from storage. Every setter writes one key
 * with apply(), so the next read sees the new value even before it reaches disk. The profile is
 * kept as Gson JSON text, and clearPref() returns every property to its default.
 */
package com.fensatia.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.fensatia.AppClass
import com.fensatia.retrofit.response.LoginResponse
import com.google.gson.Gson
import kotlin.jvm.JvmStatic

class PreferenceHelper private constructor() {

    private val AUTH_TOKEN = "AUTH_TOKEN"
    private val FCM_TOKEN = "FCM_TOKEN"
    private val IS_LOGIN = "IS_LOGIN"
    private val IS_FCM_TOKEN_UPDATED = "IS_FCM_TOKEN_UPDATED"
    private val PROFILE_DATA = "PROFILE_DATA"
    private val USER = "USER"
    private val USER_NAME = "USER_NAME"
    private val USER_MAIL = "USER_MAIL"
    private val USER_IMAGE = "USER_IMAGE"
    private val RATING = "RATING"
    private val USER_ID = "USER_ID"
    private val IS_FIRST_TIME = "IS_FIRST_TIME"
    private val IS_INTRO_SHOWN = "IS_INTRO_SHOWN"
    private val DOWNLOAD_ID = "DOWNLOAD_ID"
    private val IS_DOWNLOADING = "IS_DOWNLOADING"
    /**
     * Opened once when the instance is built, so AppClass.getInstance() must already be able to
     * supply a context before the first getInstance() call.
     */
    private val mPrefs: SharedPreferences = AppClass.getInstance()
            .getSharedPreferences("fensatia_pref", Context.MODE_PRIVATE)

    /**
     * String getters fall back to an empty string when the key is missing. Storing null removes
     * the key, so a later read gives the default rather than null.
     */
    var authToken: String?
        get() = mPrefs.getString(AUTH_TOKEN, "")
        set(auth_token) = mPrefs.edit().putString(AUTH_TOKEN, auth_token).apply()


    var fcmToken: String?
        get() = mPrefs.getString(FCM_TOKEN, "")
        set(token) = mPrefs.edit().putString(FCM_TOKEN, token).apply()

    /**
     * The Boolean properties read false when unset and never return null, but their setters assert
     * non-null, so assigning null throws NullPointerException.
     */
    var fcmTokenUpdate: Boolean?
        get() = mPrefs.getBoolean(IS_FCM_TOKEN_UPDATED, false)
        set(status) = mPrefs.edit().putBoolean(IS_FCM_TOKEN_UPDATED, status!!).apply()

    var isIntroShown: Boolean?
        get() = mPrefs.getBoolean(IS_INTRO_SHOWN, false)
        set(value) = mPrefs.edit().putBoolean(IS_INTRO_SHOWN, value!!).apply()

    var isLogin: Boolean?
        get() = mPrefs.getBoolean(IS_LOGIN, false)
        set(value) = mPrefs.edit().putBoolean(IS_LOGIN, value!!).apply()

    var isFirstTime: Boolean?
        get() = mPrefs.getBoolean(IS_FIRST_TIME, false)
        set(value) = mPrefs.edit().putBoolean(IS_FIRST_TIME, value!!).apply()

    var userId: String?
        get() = mPrefs.getString(USER_ID, "")
        set(userId) = mPrefs.edit().putString(USER_ID, userId).apply()

    var userMail: String?
        get() = mPrefs.getString(USER_MAIL, "")
        set(userMail) = mPrefs.edit().putString(USER_MAIL, userMail).apply()

    var userName: String?
        get() = mPrefs.getString(USER_NAME, "")
        set(userName) = mPrefs.edit().putString(USER_NAME, userName).apply()

    /**
     * Unlike the other strings, rating defaults to "0" when it is unset or cleared.
     */
    var rating: String?
        get() = mPrefs.getString(RATING, "0")
        set(rating) = mPrefs.edit().putString(RATING, rating).apply()

    var userImage: String?
        get() = mPrefs.getString(USER_IMAGE, "")
        set(userImage) = mPrefs.edit().putString(USER_IMAGE, userImage).apply()


    /**
     * Returns null when the stored JSON is absent or empty, and otherwise a new LoginResponse
     * parsed by Gson. The setter serializes the whole object, so changing a field of a returned
     * object has no effect until the object is assigned back.
     */
    var profileResponse: LoginResponse?
        get() {
            val json = mPrefs.getString(PROFILE_DATA, "")
            return if (TextUtils.isEmpty(json)) {
                null
            } else Gson().fromJson<LoginResponse>(json, LoginResponse::class.java)
        }
        set(loginResponse) = mPrefs.edit().putString(PROFILE_DATA, Gson().toJson(loginResponse)).apply()

    var downloadId: String?
        get() = mPrefs.getString(DOWNLOAD_ID, "")
        set(value) = mPrefs.edit().putString(DOWNLOAD_ID, value).apply()

    var isDownloading: Boolean?
        get() = mPrefs.getBoolean(IS_DOWNLOADING, false)
        set(value) = mPrefs.edit().putBoolean(IS_DOWNLOADING, value!!).apply()

    /**
     * Each key is removed with its own editor and apply(), so the removals are queued one after
     * another. Afterwards every property reads its default, including isIntroShown and
     * isFirstTime.
     */
    fun clearPref() {
        mPrefs.edit().remove(AUTH_TOKEN).apply()
        mPrefs.edit().remove(IS_LOGIN).apply()
        mPrefs.edit().remove(FCM_TOKEN).apply()
        mPrefs.edit().remove(IS_FCM_TOKEN_UPDATED).apply()
        mPrefs.edit().remove(IS_INTRO_SHOWN).apply()
        mPrefs.edit().remove(USER_ID).apply()
        mPrefs.edit().remove(USER_MAIL).apply()
        mPrefs.edit().remove(USER_NAME).apply()
        mPrefs.edit().remove(PROFILE_DATA).apply()
        mPrefs.edit().remove(USER_IMAGE).apply()
        mPrefs.edit().remove(IS_FIRST_TIME).apply()
        mPrefs.edit().remove(DOWNLOAD_ID).apply()
        mPrefs.edit().remove(IS_DOWNLOADING).apply()
        mPrefs.edit().remove(RATING).apply()
    }

    companion object {

        private var instance: PreferenceHelper? = null

        /**
         * Creates the instance lazily on the first call and hands back the same one afterwards.
         */
        @JvmStatic
        fun getInstance(): PreferenceHelper {
            if (instance == null) {
                instance = PreferenceHelper()
            }
            return instance!!
        }
    }
}
