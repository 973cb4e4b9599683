/*
 * Controls a WebView that shows the bundled calculator pages from the asset host. After each page
 * load it applies the current palette's theme script, records an opening of the tincture
 * calculator, clears the shared whiskyWeb state, and can start the choose guide on the index page.
 * Navigation stays in the WebView only for the index and tincture pages. Every request is answered
 * from the asset loader.
 */
package ru.ixvono.distill

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream

class OfflineCalculatorsWebViewClient(
    private val context: Context,
    private val showChooseGuide: Boolean,
    private val currentPalette: State<AppPalette>,
    private val whiskyWeb: MutableState<WebView?>,
    private val assets: WebViewAssetLoader,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        view.evaluateJavascript(currentPalette.value.webThemeScript(), null)
        // The fragment is dropped, so for example tincture.html#abv still counts as the tincture
        // page.
        if (url.substringBefore('#') == "https://appassets.androidplatform.net/assets/calculators/tincture.html") {
            CalculatorUsage.open(context, "tincture")
        }
        whiskyWeb.value = null
        // The guide runs only when the client was built with showChooseGuide set and the index
        // page has finished loading.
        if (showChooseGuide && url.substringBefore('#') == "https://appassets.androidplatform.net/assets/calculators/index.html") {
            // The optional call does nothing if the page defines no MangalGuideChoose function.
            view.evaluateJavascript("window.MangalGuideChoose?.()", null)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Removing the fragment lets anchors on the two pages pass. Returning true for any other
        // URL cancels its load without opening it anywhere else.
        val normalized = request.url.buildUpon().fragment(null).build().toString()
        return normalized != "https://appassets.androidplatform.net/assets/calculators/index.html" &&
            normalized != "https://appassets.androidplatform.net/assets/calculators/tincture.html"
    }

    // Assets not found in the bundle are answered with an empty 404 instead of going to the network.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
        assets.shouldInterceptRequest(request.url)
            ?: WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
}
