/*
 * Resolves file names to paths under a FensaTia folder in AppStorage.root, so that downloaded
 * images, videos and PDFs can be checked for and deleted. FileType maps a type string to a code,
 * and that code selects the subfolder. Each public operation first runs CreateFileStructure, so
 * the parent and Images folders are created as a side effect. The companion builds the shared
 * instance and computes path constants from it when the companion is first initialized.
 */
package com.fensatia.imagePicker

import com.fensatia.utils.AppStorage
import java.io.File

class ImageUploadDownloadConst {

    val PARENT_FOLDER = "/FensaTia"
    val IMAGE_FOLDER = "/Images"
    val VIDEO_FOLDER = "/Videos"
    val OTHER_DOC_FOLDER = "/Other Documents"
    val IMAGES = "Image"
    val VIDEOS = "Video"
    val PDFS = "PDF"

    fun IsFileExist(mName: String, mFileType: String?): Boolean {
        // For name a.jpg and type Video, FileType returns 2, which gives
        // <root>/FensaTia/Videos/a.jpg; an unknown type leaves mFileObj null and returns false.
        val parentFolder = CreateFileStructure()
        var isExist = false
        var mFileObj: File? = null
        when (FileType(mFileType)) {
            1 -> mFileObj = File(parentFolder.toString() + IMAGE_FOLDER + File.separator + mName)
            2 -> mFileObj = File(parentFolder.toString() + VIDEO_FOLDER + File.separator + mName)
            3 -> mFileObj = File(parentFolder.toString() + OTHER_DOC_FOLDER + File.separator + mName)
        }
        if (mFileObj != null) {
            isExist = mFileObj.exists()
        }
        return isExist
    }

    fun DeleteFileFromLocal(mName: String, mFileType: String?) {
        CreateFileStructure()
        var mFileObj: File? = null
        // An unknown type or a missing file does nothing, and the result of delete is not checked.
        when (FileType(mFileType)) {
            1 -> mFileObj =
                File(GetExternalStorage() + PARENT_FOLDER + IMAGE_FOLDER + File.separator + mName)
            2 -> mFileObj =
                File(GetExternalStorage() + PARENT_FOLDER + VIDEO_FOLDER + File.separator + mName)
            3 -> mFileObj =
                File(GetExternalStorage() + PARENT_FOLDER + OTHER_DOC_FOLDER + File.separator + mName)
        }
        if (mFileObj != null) {
            if (mFileObj.exists()) {
                mFileObj.delete()
            }
        }
    }

    fun GetExternalStorage(): String {
        return AppStorage.root
    }

    fun FileType(mFileType: String?): Int {
        // Matching is exact and case-sensitive, so image or null both give 0.
        return if (mFileType == IMAGES) {
            1
        } else if (mFileType == VIDEOS) {
            2
        } else if (mFileType == PDFS) {
            3
        } else {
            0
        }
    }

    fun CreateFileStructure(): File {
        val parentFolder = File(GetExternalStorage() + PARENT_FOLDER)
        CheckIfDirExist(parentFolder)
        CheckIfDirExist(File(GetExternalStorage() + PARENT_FOLDER + IMAGE_FOLDER))
        return parentFolder
    }

    fun CheckIfDirExist(mFileObject: File) {
        if (!mFileObject.exists()) {
            mFileObject.mkdir()
        } else if (!mFileObject.isDirectory) {//File Exist but not a directory
            mFileObject.mkdir()
        }
    }


    companion object {

        /**
         * Computed once, when the companion is initialized, from the root at that moment.
         */
        val STORAGE_DIRECTORY_PATH = getInstance()!!.GetExternalStorage() +
                getInstance()!!.PARENT_FOLDER + getInstance()!!.IMAGE_FOLDER

        var STORAGE_DIRECTORY_DOC_PATH = getInstance()!!.GetExternalStorage() +
                getInstance()!!.PARENT_FOLDER + getInstance()!!.OTHER_DOC_FOLDER

        val DEFAULT_STORAGE_DIRECTORY_PATH =
            getInstance()!!.GetExternalStorage() + "/DCIM/Camera/"


        private var sharedInstance: ImageUploadDownloadConst? = null


        fun getInstance(): ImageUploadDownloadConst? {
            if (sharedInstance == null) {
                sharedInstance = ImageUploadDownloadConst()
            }
            return sharedInstance
        }
    }

    fun isFileExistOnSdCard(fileName: String): Boolean {
        // Uses the companion's fixed Images path and joins the file name with a separator.
        val imagePathOnSD: String = STORAGE_DIRECTORY_PATH + File.separator + fileName
        CreateFileStructure()
        return File(imagePathOnSD).exists()
    }
}
