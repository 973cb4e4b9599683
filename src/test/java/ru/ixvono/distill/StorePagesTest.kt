/*
 * Checks that the shop screens load their store.example paths in the WebView, that the
 * WebViewClient sends a blog PDF link to the in-app PDF dialog, and that load errors bring up a
 * retry card. Client callbacks are called by hand with request, a main-frame GET with a gesture
 * and no headers, because the WebView shadow only records loads. Only the PDF test starts
 * ShopStub, for the article feed; when stub stays null, stop does nothing.
 */
package ru.ixvono.distill

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixvono.stubs.ShopStub

@RunWith(RobolectricTestRunner::class)
class StorePagesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private var stub: ShopStub? = null
    @After fun stop() { stub?.stop() }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun tap(text: String, scroll: Boolean = false) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    private fun web() = compose.activity.shownWebView()
    private fun client(view: WebView) = shadowOf(view).webViewClient
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Job 4: catalog, basket, account and register load their store paths.
    @Test fun storePagesLoadTheirPaths() {
        compose.skipIntro()
        tap(Tab.STORE.label)
        assertEquals("https://store.example/catalog/", shadowOf(web()).lastLoadedUrl)
        // A PDF off the blog loads in place, without the dialog.
        assertFalse(client(web()).shouldOverrideUrlLoading(web(), request("https://store.example/upload/a.pdf")))
        tap(Tab.BASKET.label)
        assertEquals("https://store.example/basket/", shadowOf(web()).lastLoadedUrl)
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.waitForIdle()
        assertEquals("https://store.example/personal/order/", shadowOf(web()).lastLoadedUrl)
        tap("Зарегистрироваться в магазине")
        assertEquals("https://store.example/personal/register/", shadowOf(web()).lastLoadedUrl)
    }

    // Job 4: a published article's PDF link opens the PDF dialog; with no renderer it offers its way out.
    @Test fun blogPdfLinkOpensTheDialog() {
        stub = startStub()
        compose.skipIntro()
        tap(Tab.ARTICLES.label)
        // The article list comes from the stub's articles.php, so the wait covers that request and
        // its reply.
        compose.waitUntil(10_000) { shows("Как разбавить самогон до нужной крепости") }
        tap("Как разбавить самогон до нужной крепости", scroll = true)
        val view = web()
        assertEquals("https://store.example/blog/kak-razbavit-samogon/", shadowOf(view).lastLoadedUrl)
        // true means the client takes the navigation over instead of letting the WebView load the
        // PDF. The call runs on the UI thread, where WebView delivers client callbacks.
        compose.runOnUiThread { assertTrue(client(view).shouldOverrideUrlLoading(view, request("https://store.example/upload/iblock/guide.pdf"))) }
        compose.waitUntil(10_000) { shows("Не удалось показать PDF. Его можно скачать.") }
        compose.onNodeWithText("Скачать PDF").assertExists()
        // Closing must remove the dialog, so its download button disappears with it.
        tap("Закрыть")
        compose.onNodeWithText("Скачать PDF").assertDoesNotExist()
    }

    // Job 4: load errors and 5xx show the retry card, 4xx does not; "Повторить" reloads the page.
    @Test fun loadErrorShowsRetryCard() {
        compose.skipIntro()
        tap(Tab.STORE.label)
        val view = web()
        val target = "https://store.example/catalog/"
        fun http(code: Int) = compose.runOnUiThread {
            client(view).onReceivedHttpError(view, request(target), WebResourceResponse("text/html", "utf-8", code, "Status", emptyMap(), null))
        }
        // A 404 must leave the page alone, while a 503 brings up the card: only server errors
        // count as the store failing to load.
        http(404)
        assertFalse(shows("Магазин не загрузился"))
        http(503)
        assertTrue(shows("Магазин не загрузился"))
        shadowOf(view).performSuccessfulPageLoadClientCallbacks() // later loads now run the client's callbacks
        // "Повторить" must load the catalog URL again, and the success callbacks of that load are
        // expected to hide the card.
        tap("Повторить")
        assertEquals(target, shadowOf(view).lastLoadedUrl)
        assertFalse(shows("Магазин не загрузился"))
        compose.runOnUiThread {
            // ERROR_HOST_LOOKUP is the code for a host name that cannot be resolved. Such a load
            // error must show the card just as a 5xx does.
            client(view).onReceivedError(view, request(target), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "offline"
            })
        }
        compose.waitForIdle()
        assertTrue(shows("Магазин не загрузился"))
        compose.onNodeWithText("Повторить").assertExists()
    }
}
