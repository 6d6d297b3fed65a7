/*
 * Drives the download completion handling under Robolectric by planting a fake finished download
 * and firing the system completion broadcast at the app. The `finished` helper queues a request on
 * the shadow `DownloadManager`, forces its status and idles the main looper so the broadcast is
 * delivered before the test checks results. The three tests cover the outcomes the code must
 * produce: a local broadcast naming a successful download, removal of the matching temporary file
 * on failure, and `UnzipFile`'s extraction and rejection rules.
 */
package com.fensatia.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadListenerServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val downloads = app.getSystemService(DownloadManager::class.java)

    private fun finished(status: Int, title: String): Long {
        val id = downloads.enqueue(DownloadManager.Request(Uri.parse("http://localhost:8090/media/x.pdf"))
            .setTitle(title).setDescription("7~x.pdf")
            .setDestinationUri(Uri.fromFile(File(app.cacheDir, "x.pdf"))))
        // The status is set on the shadow request so that a status query for this id reports the
        // chosen outcome.
        shadowOf(downloads).getRequest(id).let { shadowOf(it).status = status }
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Without idling, the completion broadcast stays queued and nothing has run when the
        // caller asserts.
        ShadowLooper.idleMainLooper()
        return id
    }

    @Test
    fun registeredForCompletionAndReportsASuccessByTitle() {
        val titles = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                titles += intent.getStringExtra(Constants.DOWNLOAD_NAME)
            }
        }, IntentFilter(Constants.MY_BOOKS))
        finished(DownloadManager.STATUS_SUCCESSFUL, "Winter Tides")
        // A second idle is needed because the local broadcast is only delivered on a later pass of
        // the main looper.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<String?>("Winter Tides"), titles)
    }

    @Test
    fun aFailureRemovesItsTemporaryFile() {
        // The probe learns the id the next enqueue will get, so the temporary file can be named
        // before `finished` runs; the assertion below confirms the guess.
        val next = downloads.enqueue(DownloadManager.Request(Uri.parse("http://localhost/probe"))) + 1
        val temp = File(app.cacheDir, "download_$next.tmp").apply { writeText("partial") }
        val other = File(app.cacheDir, "keep.tmp").apply { writeText("other") }
        assertEquals(next, finished(DownloadManager.STATUS_FAILED, "Broken"))
        assertFalse(temp.exists())
        assertTrue(other.exists())
    }

    @Test
    fun unzipExtractsAndRefusesEntriesOutsideTheTargetOrBroken() {
        // Each entry's content defaults to its own name, so the extracted text can be compared
        // with the entry path.
        fun zip(vararg entries: String, content: (String) -> ByteArray = { it.toByteArray() }) = File.createTempFile("book", ".zip").also { file ->
            ZipOutputStream(FileOutputStream(file)).use { out ->
                for (name in entries) { out.putNextEntry(ZipEntry(name)); out.write(content(name)); out.closeEntry() }
            }
        }
        val target = File(app.filesDir, "unzipped")
        val seen = mutableListOf<String>()
        DownloadListenerService().UnzipFile(zip("pages/1.json", "cover.txt"), target) { _, name -> seen += name }
        assertEquals("pages/1.json", File(target, "pages/1.json").readText())
        assertEquals(listOf("pages/1.json", "cover.txt"), seen)
        // Seeded random bytes barely compress, so the entry's data still runs well past the
        // 5,000-byte cut made next, and the result is the same on every run.
        val broken = zip("big.bin") { java.util.Random(1).let { r -> ByteArray(20_000).also(r::nextBytes) } }
        java.io.RandomAccessFile(broken, "rw").use { it.setLength(5_000) }
        try {
            DownloadListenerService().UnzipFile(broken, target, null)
            throw AssertionError("a broken archive was reported as unzipped")
        } catch (e: IOException) {
            // A failed extraction must not leave a partial file behind.
            assertFalse(File(target, "big.bin").exists())
        }
        try {
            // An entry named with `../` would land beside the target, which must raise
            // `IOException` rather than write it.
            DownloadListenerService().UnzipFile(zip("../escape.txt"), target, null)
            throw AssertionError("an entry outside the target was written")
        } catch (e: IOException) {
            assertFalse(File(app.filesDir, "escape.txt").exists())
        }
    }
}
