/*
 * The root folder under which the FensaTia folders live: the app's own files folder on external
 * storage, or its internal files folder when no external storage is mounted.
 */
package com.fensatia.utils

import com.fensatia.AppClass

object AppStorage {
    val root: String
        get() {
            val context = AppClass.getInstance()
            return (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath
        }
}
