/*
 * Reacts to system download-complete broadcasts by looking up the download by id in
 * DownloadManager. For a successful download it relays the title through a local broadcast; for a
 * failed one it deletes the first cache file whose name contains the id. UnzipFile extracts an
 * archive under a target directory, refuses entries that resolve outside it, and reports per-entry
 * progress to an optional listener. encrypt rewrites a file in place as its AES ciphertext.
 */
package com.fensatia.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DownloadListenerService extends BroadcastReceiver {

    private static final String TAG = "DownloadListenerService";

    /**
     * UnzipFile calls this once per entry, before writing it, with the running percentage and the
     * entry name.
     */
    public interface UnzipFile_Progress {
        void Progress(int percentage, String FileName);
    }

    /**
     * Overwritten on each onReceive, so it holds only the latest context.
     */
    Context context;

    /**
     * A broadcast receiver which listens to download events. When a download
     * succeeds, broadcasts its title locally; when it fails, removes its
     * temporary file from the cache directory.
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        try {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The extras carry the download id; without extras nothing is done.
                if (intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    DownloadManager.Query query = new DownloadManager.Query();
                    long downloadId = bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                    query.setFilterById(downloadId);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = dm.query(query);

                    // Only the first matching row is read, and statuses other than success and
                    // failure are ignored.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            // The local URI becomes a plain path by stripping the file scheme.
                            final String downloadFilePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                    .replace("file://", "");
                            String downloadTitle = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                            String[] descriptions = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)).split("~");

                            Log.v("DownloadPath", downloadFilePath);
                            Log.v("DownloadTitle", downloadTitle);
                            // Receivers registered with LocalBroadcastManager for this action get
                            // the title under the DOWNLOAD_NAME key.
                            Intent booksIntent = new Intent(Constants.Companion.getMY_BOOKS());

                            booksIntent.putExtra(Constants.Companion.getDOWNLOAD_NAME(), downloadTitle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(booksIntent);

                        } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                            removeTempOnFailure(context, downloadId);
                        }
                    }
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeTempOnFailure(Context context, long downloadId) {
        File dir = new File(context.getCacheDir().getAbsolutePath());
        File[] files = dir.listFiles();
        for (final File f : files) {
            // Matches by substring of the id and deletes only the first match, so id 12 would also
            // match a file whose name contains 123.
            if (f.getName().contains(String.valueOf(downloadId))) {
                f.delete();
                break;
            }
        }
    }


    public void UnzipFile(File zipFiles, File location, UnzipFile_Progress mprogress) throws IOException,
            FileNotFoundException {
        int progress = 0;
        // Percentages are taken against the archive's size on disk. That size includes headers, so
        // a whole archive normally reports less than 100.
        long total_size = zipFiles.length();
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFiles)));
        ZipEntry zipEntry = null;
        try {
            String canonicalLocation = location.getCanonicalPath();
            String locationPrefix = canonicalLocation.endsWith(File.separator)
                    ? canonicalLocation : canonicalLocation + File.separator;
            byte[] buffer = new byte[1024];
            int count = 0;

            long size = 0;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (mprogress != null) {
                    size = size + zipEntry.getCompressedSize();
                    // A 2000-byte archive with entries of 500 and 700 compressed bytes reports 25,
                    // then 60. An entry whose header lacks its size adds -1. An empty file has no
                    // entries, so a zero total is never divided by.
                    progress = (int) ((size * 100) / total_size);
                    mprogress.Progress(progress, zipEntry.getName());
                }
                File unzipFile = new File(location, zipEntry.getName());
                String canonicalEntry = unzipFile.getCanonicalPath();
                // Canonical paths resolve ".." and links. The separator-terminated prefix stops a
                // sibling such as out2 from passing a check against out. An entry resolving
                // outside stops extraction, and entries written earlier stay on disk.
                if (!canonicalEntry.equals(canonicalLocation) && !canonicalEntry.startsWith(locationPrefix)) {
                    throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
                }

                // the entry itself for directories, otherwise its parent
                File dir = zipEntry.isDirectory() ? unzipFile : unzipFile.getParentFile();
                // Creating the parent for file entries covers archives that list no separate
                // directory entries.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (zipEntry.isDirectory()) {
                    continue;
                }

                // unzip the file
                FileOutputStream out = new FileOutputStream(unzipFile);
                try {
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    // a broken entry leaves no partial file behind, and the caller hears of it
                    unzipFile.delete();
                    throw e;
                } finally {
                    out.close();
                }

                // set the file time to the time specified in the zip file
                long time = zipEntry.getTime();
                // getTime gives -1 when the entry has no time, so only real times are applied.
                if (time > 0) {
                    unzipFile.setLastModified(time);
                }
            }
        } finally {
            // Closed even when an entry throws.
            zipInputStream.close();
        }
    }

    private void encryptFileInSdcard(final String sectionId, final String courseId, String downloadFilePath, String downloadTitle) {
    }

    /**
     * Reads the whole file, then writes its AES ciphertext back to the same path with a key built
     * from a fixed string.
     */
    static void encrypt(String fileName) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {
        FileInputStream fis = new FileInputStream(fileName);
        byte[] part = new byte[8];
        int n;

        // read the whole file before the same path is opened for writing
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        while ((n = fis.read(part)) != -1)
            plain.write(part, 0, n);
        fis.close();

        // Opening the output truncates the file, so from this point the original bytes exist only
        // in plain.
        FileOutputStream fos = new FileOutputStream(fileName);
        SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES");
        // Plain "AES" uses the provider's default mode and padding.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        CipherOutputStream out = new CipherOutputStream(fos, cipher);
        out.write(plain.toByteArray());
        out.flush();
        // Closing the cipher stream finishes the cipher and writes the final padded block; flush
        // alone does not write it.
        out.close();
    }

}
