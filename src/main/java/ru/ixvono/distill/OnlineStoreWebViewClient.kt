/*
 * Keeps a store WebView on one host and reports page state through shared Compose values.
 * Main-frame links on the allowed host load in place, except PDF uploads, which go to pdfUrl.
 * Other HTTPS links and tapped tel or mailto links are handed to an outside app. Page start and
 * error callbacks drive loading and failed. A flag set when the preview gate page starts is
 * consumed on finish to reload start.
 */
package ru.ixvono.distill

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class OnlineStoreWebViewClient(
    private val allowedHost: String,
    private val context: Context,
    private val path: String,
    private val pdfUrl: MutableState<String?>,
    private val failed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val start: String,
) : WebViewClient() {
    /**
     * Set when a preview-access page starts, and cleared when the redirect to start is made.
     */
    private var previewGateSeen = false

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations are never intercepted.
        if (!request.isForMainFrame) return false
        val url = request.url
        if (url.scheme == "https" && url.host == allowedHost && url.userInfo == null && url.port in listOf(-1, 443)) {
            // A link on the host loads normally unless this screen's path is under /blog/ and the
            // link is a .pdf under /upload/, with the suffix matched without regard to case.
            if (!path.startsWith("/blog/") || url.path?.startsWith("/upload/") != true || !url.path.orEmpty().endsWith(".pdf", true)) return false
            pdfUrl.value = url.toString()
            return true
        }
        val external = url.scheme == "https" && url.userInfo == null
        // tel and mailto links open only after a user gesture.
        val userRequested = request.hasGesture() && url.scheme in setOf("tel", "mailto")
        if (external || userRequested) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            } catch (e: ActivityNotFoundException) {
            }
        }
        // Any off-host URL is cancelled here, including one that no app could open or that was
        // neither external nor tapped.
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (Uri.parse(url).path?.startsWith("/preview-access/") == true) previewGateSeen = true
        failed.value = false
        loading.value = true
    }

    // After passing the preview gate the site lands on its home page; reload the requested start page instead.
    override fun onPageFinished(view: WebView, url: String) {
        if (previewGateSeen && url == "https://shop.example/") {
            previewGateSeen = false
            view.loadUrl(start)
            return
        }
        loading.value = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return
        loading.value = false
        failed.value = true
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {
        // Client errors such as 404 leave the page shown. Only a 5xx response on the main frame
        // marks it failed.
        if (request.isForMainFrame && error.statusCode >= 500) {
            loading.value = false
            failed.value = true
        }
    }
}
