/*
 * Keys of the intent extras and broadcast actions the screens and the download service share, the
 * database name, the device type sent at sign-in, and the books folder.
 */
package com.fensatia.utils

import android.util.Patterns
import com.fensatia.imagePicker.ImageConst

class Constants {
    companion object {
        val ID = "ID"
        val TYPE = "TYPE"
        val TYPE_PDF = "PDF"
        val TYPE_JSON = "JSON"
        val PDF_URL = "PDF_URL"
        val JSON_URL = "JSON_URL"
        val DOWNLOAD_NAME = "DOWNLOAD_NAME"
        val FILE_PATH = "FILE_PATH"
        val ENCRYPT_KEY = "ENCRYPT_KEY"
        val IS_FROM_MAIN_PAGE = "IS_FROM_MAIN_PAGE"
        val IS_FROM_MAIN_SCREEN = "IS_FROM_MAIN_SCREEN"
        val IS_UPDATING_BOOKS = "IS_UPDATING_BOOKS"
        val PROGRESS_UPDATE = "com.fensatia.PROGRESS_UPDATE"
        val MY_BOOKS = "MY_BOOKS"
        val MY_ESTORE = "MY_ESTORE"
        val DB_NAME = "fensatia.db"
        val DEVICE_TYPE: Int = 2
        val TERMS_URL = "/terms-and-conditions/"

        /** The FensaTia Books folder; each downloaded book has a folder named by its id in it. */
        val STORAGE_DIRECTORY_PATH: String
            get() = getInstance()!!.getDataFolder()

        fun getInstance(): ImageConst? = ImageConst.instance

        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
