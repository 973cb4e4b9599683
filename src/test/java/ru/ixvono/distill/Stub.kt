package ru.ixvono.distill

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import java.io.File
import java.net.URI
import org.robolectric.Shadows.shadowOf
import ru.ixvono.stubs.ShopStub

/**
 * Starts the stand-in servers of stubs/ with fresh data: the demo store API at BuildConfig.API_URL
 * (set by the build's api.url) and the shop's https hosts on 443, with the key pair the tests trust;
 * [edit] may change the data first, e.g. to leave a feed one known banner.
 * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the first
 * one in a static, so MainModel would read an earlier test's preferences: that static is cleared.
 */
fun startStub(edit: ((String) -> String)? = null): ShopStub {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    val data = File(System.getProperty("shopstub.data")).readText()
    val file = File.createTempFile("shop-data", ".json").apply { deleteOnExit(); writeText(edit?.invoke(data)?.also { check(it != data) } ?: data) }
    return ShopStub.start(file.toPath(), URI(BuildConfig.API_URL).port, 443, System.getProperty("javax.net.ssl.trustStore"), "changeit")
}

/** Runs the main looper until [done] holds while replies arrive on other threads (up to 10 s). */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("Not reached in 10 s")
}

/** The WebViews in this view's tree. */
fun View.webViews(): List<WebView> =
    if (this is WebView) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.webViews() }?.toList().orEmpty()

/** Taps the intro away, as a user may, and lets the app settle. */
fun ComposeTestRule.skipIntro() {
    onNodeWithContentDescription("Калькулятор самогонщика", substring = true).performClick()
    waitForIdle()
}

/** Waits (up to 10 s) until [text] is on the screen. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
