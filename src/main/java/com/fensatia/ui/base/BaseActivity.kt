/*
 * Base of the app's screens: the connectivity check, folder removal, the device description sent
 * at sign-in, and doLogout, which every screen and fragment uses to end the session (AppClass
 * holds its body).
 */
package com.fensatia.ui.base

import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.fensatia.AppClass
import com.fensatia.imagePicker.ImageConst
import com.fensatia.utils.AppStorage
import com.fensatia.utils.Constants
import java.io.File

open class BaseActivity : AppCompatActivity() {

    fun isNetworkAvailable(): Boolean = AppClass.getInstance().isNetworkAvailable()

    fun deleteDirectory(file: File): Boolean = file.deleteRecursively()

    fun getDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"

    /** Removes the downloaded books. */
    fun deleteDownloadFolder() {
        deleteDirectory(File(Constants.STORAGE_DIRECTORY_PATH))
    }

    /** Removes the whole FensaTia folder: books and images. */
    fun deleteAllStorageFolders() {
        deleteDirectory(File(AppStorage.root + ImageConst.instance!!.PARENT_FOLDER))
    }

    /** Ends the session through AppClass.doLogout and closes this screen. */
    fun doLogout() {
        AppClass.getInstance().doLogout()
        finish()
    }
}
