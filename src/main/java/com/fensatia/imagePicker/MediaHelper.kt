/*
 * Names and folders for the images the picker stores.
 */
package com.fensatia.imagePicker

import java.io.File

object MediaHelper {

    /** A name no earlier call has given: the prefix, the time and a counter, ending in .jpg. */
    fun createMediaFileName(prefix: String): String = "$prefix${System.currentTimeMillis()}_${counter++}.jpg"

    private var counter = 0

    /** Creates the FensaTia folders and returns the parent one. */
    fun createMediaDirectory(): File = ImageConst.instance!!.CreateFileStructure()
}
