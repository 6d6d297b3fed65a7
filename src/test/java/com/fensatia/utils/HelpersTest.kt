/*
 * Checks the storage and date helpers against fresh app state. These cover the FensaTia folder
 * layout under `AppStorage.root`, lookup and deletion of files by a type string, and conversion of
 * app-format times into server format.
 */
package com.fensatia.utils

import com.fensatia.imagePicker.ImageConst
import com.fensatia.imagePicker.ImageUploadDownloadConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @org.junit.Before
    fun setUp() = com.fensatia.freshApp()

    @Test
    fun imageConstBuildsTheFensaTiaFolders() {
        val parent = ImageConst.instance!!.CreateFileStructure()
        assertEquals(File(AppStorage.root, "FensaTia"), parent)
        assertTrue(File(parent, "Images").isDirectory && File(parent, "Books").isDirectory)
        // Only Images and Books are created; no Videos folder appears.
        assertFalse(File(parent, "Videos").exists())
        // Creating the structure also leaves `Constants.STORAGE_DIRECTORY_PATH` pointing at the
        // Books folder.
        assertEquals(File(parent, "Books").path, Constants.STORAGE_DIRECTORY_PATH)
    }

    @Test
    fun imageUploadDownloadConstFindsAndDeletesByType() {
        val files = ImageUploadDownloadConst.getInstance()!!
        val parent = files.CreateFileStructure()
        val image = File(parent, "Images/a.jpg").apply { writeText("img") }
        assertTrue(files.IsFileExist("a.jpg", "Image"))
        assertFalse(files.IsFileExist("a.jpg", "Video"))
        // Type strings are case-sensitive: "image" misses the file that "Image" finds.
        assertFalse(files.IsFileExist("a.jpg", "image"))
        File(parent, "Other Documents").mkdirs()
        val pdf = File(parent, "Other Documents/b.pdf").apply { writeText("pdf") }
        // The "PDF" type is looked up in the "Other Documents" folder.
        assertTrue(files.IsFileExist("b.pdf", "PDF"))
        files.DeleteFileFromLocal("b.pdf", "PDF")
        // A null type deletes nothing, so a.jpg survives.
        files.DeleteFileFromLocal("a.jpg", null)
        assertFalse(pdf.exists())
        assertTrue(image.exists())

        // This directory is created by hand because `CreateFileStructure` is not shown to create
        // it.
        File(ImageUploadDownloadConst.STORAGE_DIRECTORY_PATH).mkdirs()
        File(ImageUploadDownloadConst.STORAGE_DIRECTORY_PATH, "c.jpg").writeText("c")
        assertTrue(files.isFileExistOnSdCard("c.jpg"))
        assertFalse(files.isFileExistOnSdCard("missing.jpg"))
    }

    @Test
    fun dateTimeUtilTurnsAppTimesIntoServerTimes() {
        // Day-month-year becomes year-month-day, with the time part kept.
        assertEquals("2026-12-17 10:11:12", DateTimeUtil.getAppDateFormatToServerDateFormat("17-12-2026 10:11:12"))
        // Input that does not parse comes back unchanged.
        assertEquals("not a date", DateTimeUtil.getAppDateFormatToServerDateFormat("not a date"))
        val now = DateTimeUtil.getInstance().currentTimeInAppFormat
        assertTrue(now.matches(Regex("\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}")))
    }
}
