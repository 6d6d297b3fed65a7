/*
 * Downloads one book file at a time off the main thread: the PDF_URL or JSON_URL of the intent's
 * TYPE, through WebAPIManager.downloadPdf, into STORAGE_DIRECTORY_PATH/<ID>/<DOWNLOAD_NAME>, with
 * its progress in notification 0. When done it sends a local PROGRESS_UPDATE broadcast with the
 * intent's extras and downloadComplete, or downloadError when the server or the transfer failed.
 */
package com.fensatia.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fensatia.retrofit.WebAPIManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

class BackgroundNotificationService : Service() {

    companion object {
        private const val CHANNEL_ID = "downloads"
        /**
         * Shared by every instance of the service, so downloads run one at a time in the order
         * their commands arrive.
         */
        private val worker = Executors.newSingleThreadExecutor()
        /**
         * Set again on each start command. getNotificationManager returns null until the service
         * has been started once.
         */
        private var notificationManager: NotificationManager? = null

        @JvmStatic
        fun getNotificationManager(): NotificationManager? = notificationManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A channel is required from API 26 on. Creating one with an existing id again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        worker.execute {
            // A null intent, or one without extras, downloads nothing but still reaches stopSelf.
            if (intent?.extras != null) download(intent)
            // stopSelf(startId) stops the service only when startId is the latest command, so it
            // keeps running while later downloads are still queued.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun download(intent: Intent) {
        val extras = intent.extras!!
        // A TYPE equal to TYPE_JSON reads JSON_URL. Any other TYPE, or none, reads PDF_URL.
        val url = extras.getString(if (extras.getString(Constants.TYPE) == Constants.TYPE_JSON) Constants.JSON_URL else Constants.PDF_URL)
        val name = extras.getString(Constants.DOWNLOAD_NAME)!!
        // For example, ID "12" and DOWNLOAD_NAME "book.pdf" give
        // STORAGE_DIRECTORY_PATH/12/book.pdf.
        val target = File(Constants.STORAGE_DIRECTORY_PATH + File.separator + extras.getString(Constants.ID), name)
        // Carries every incoming extra, so the receiver can tell which book this result is for.
        val result = Intent(Constants.PROGRESS_UPDATE).putExtras(extras)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(name)
            .setOnlyAlertOnce(true)
        try {
            // execute blocks until the reply arrives, which is why download runs on the worker
            // thread.
            val response = WebAPIManager.newInstance().downloadPdf(url!!).execute()
            val body = response.body()
            // A non-2xx status or a missing body becomes an IOException, so it takes the same
            // cleanup path as a failed transfer.
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()}")
            target.parentFile!!.mkdirs()
            val total = body.contentLength()
            var done = 0L
            var shown = -1
            body.byteStream().use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count == -1) break
                        output.write(buffer, 0, count)
                        done += count
                        // With a total of 20000 bytes, the first 8192 bytes give 819200 / 20000 =
                        // 40 percent. An unknown length (total of 0 or less) stays at 0, and the
                        // bar is shown as indeterminate.
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        // The notification updates only when the percentage changes, so a download
                        // of known length posts at most 101 updates.
                        if (percent != shown) {
                            shown = percent
                            notificationManager!!.notify(0, notification.setProgress(100, percent, total <= 0).build())
                        }
                    }
                }
            }
            result.putExtra("downloadComplete", true)
        } catch (e: IOException) {
            // Removes any partial file, so a failed download leaves no half-written book behind.
            target.delete()
            result.putExtra("downloadError", true)
        }
        // Every download uses notification id 0, so it is cleared after each file before the next
        // one starts.
        notificationManager!!.cancel(0)
        // The broadcast goes through LocalBroadcastManager, so only receivers registered inside
        // this app receive it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result)
    }
}
