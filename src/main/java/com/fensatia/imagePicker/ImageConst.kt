/*
 * Builds absolute folder paths for images, videos, audio and books under a FensaTia folder
 * inside AppStorage.root, and creates some of those folders on disk. The path fields are evaluated
 * once, when the single shared instance is built from the companion. Callers that need the folders
 * to exist call CreateFileStructure before using these paths.
 */
package com.fensatia.imagePicker

import com.fensatia.utils.AppStorage
import java.io.File

class ImageConst {

    val PARENT_FOLDER = "/FensaTia"
    val IMAGE_FOLDER = "/Images"
    val VIDEO_FOLDER = "/Videos"
    val AUDIO_FOLDER = "/Audio"
    val BOOK_FOLDER = "/Books"
    @JvmField
    val STORAGE_DIRECTORY_PATH = GetExternalStorage() + PARENT_FOLDER + IMAGE_FOLDER
    @JvmField
    val VIDEO_DIRECTORY_PATH = GetExternalStorage() + PARENT_FOLDER + VIDEO_FOLDER
    @JvmField
    val AUDIO_DIRECTORY_PATH = GetExternalStorage() + PARENT_FOLDER + AUDIO_FOLDER
    val BOOK_DIRECTORY_PATH = GetExternalStorage() + PARENT_FOLDER + BOOK_FOLDER

    fun GetExternalStorage(): String {
        return AppStorage.root
    }

    fun getDataFolder(): String {
        // Unlike BOOK_DIRECTORY_PATH, this reads AppStorage.root again on every call.
        return GetExternalStorage() + PARENT_FOLDER + BOOK_FOLDER
    }

    fun CreateFileStructure(): File {
        // The parent is created first because mkdir makes only one level; Videos and Audio are not
        // created here.
        val parentFolder = File(GetExternalStorage() + PARENT_FOLDER)
        CheckIfDirExist(parentFolder)
        CheckIfDirExist(File(GetExternalStorage() + PARENT_FOLDER + IMAGE_FOLDER))
        CheckIfDirExist(File(GetExternalStorage() + PARENT_FOLDER + BOOK_FOLDER))
        return parentFolder
    }

    fun CheckIfDirExist(mFileObject: File) {
        if (!mFileObject.exists()) {
            mFileObject.mkdir()
        } else if (!mFileObject.isDirectory) {
            mFileObject.mkdir()
        }
    }

    companion object {

        private var sharedInstance: ImageConst? = null

        @JvmStatic
        val instance: ImageConst?
            get() {
                // Built on first access, so the getter never returns null.
                if (sharedInstance == null) {
                    sharedInstance = ImageConst()
                }
                return sharedInstance
            }
    }
}
