/*
 * Base of the app's screens: the connectivity check, folder removal, the device description sent
 * at sign-in, and doLogout, which every screen and fragment uses to end the session.
 */
package com.fensatia.ui.base

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.fensatia.AppClass
import com.fensatia.db.AppDatabase
import com.fensatia.imagePicker.ImageConst
import com.fensatia.ui.SignInActivity
import com.fensatia.utils.AppStorage
import com.fensatia.utils.Constants
import com.fensatia.utils.PreferenceHelper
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

    /** Clears the stored session and books, then opens sign-in as a new task. */
    fun doLogout() {
        PreferenceHelper.getInstance().clearPref()
        object : AsyncTask<Void, Void, Unit>() {
            override fun doInBackground(vararg params: Void?) = AppDatabase.getDatabase()!!.userDao().deleteAll()
        }.execute()
        val intent = SignInActivity.start(this)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
}
