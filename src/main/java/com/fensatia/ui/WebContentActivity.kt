/*
 * Shows a downloaded book: the file PDF_URL names inside the book's folder FILE_PATH, in a WebView.
 */
package com.fensatia.ui

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.fensatia.ui.base.BaseActivity
import com.fensatia.utils.Constants
import java.io.File

class WebContentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.allowFileAccess = true
        setContentView(webView)
        val book = File(intent.getStringExtra(Constants.FILE_PATH)!!, intent.getStringExtra(Constants.PDF_URL)!!)
        webView.loadUrl(Uri.fromFile(book).toString())
    }
}
