package ru.ixvono.distill

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The offline calculators' WebView (OfflineCalculators) with the stand-in: usage statistics and the
 * whisky lists. Robolectric runs no page, so a page load is its client callbacks.
 */
@RunWith(RobolectricTestRunner::class)
class CalculatorPagesTest {
    private val stub = startStub()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun stop() = stub.stop()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val pages = "https://appassets.androidplatform.net/assets/calculators/"
    private val usage = app.getSharedPreferences("calculator_usage", Context.MODE_PRIVATE)
    private val posts get() = stub.hits("POST /app/usage.php")
    private fun afterDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /** Skips the intro, taps [node] and returns the calculators' WebView, its loads then finishing. */
    private fun calculators(node: String): WebView {
        compose.skipIntro()
        // The click action itself: a touch could land on the home offer arriving meanwhile.
        compose.onNodeWithText(node).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        return compose.activity.window.decorView.webViews().single().also { shadowOf(it).performSuccessfulPageLoadClientCallbacks() }
    }

    @Test fun openedCalculatorsAreCountedOnlyWhenOnPostedOnceAndResentAfterAFailure() {
        val web = calculators("Рецептурник настоек")
        val open = { web.loadUrl(pages + "tincture.html") }
        open()
        afterDelay()
        assertEquals(0, posts)

        CalculatorUsage.setEnabled(app, true)
        repeat(2) { open() }
        afterDelay()
        // Stored by the stand-in and dropped by the app.
        waitFor { stub.usageBatchCount() == 1 && !usage.contains("batch") }
        assertEquals(mapOf("tincture" to 2), stub.usageTotals())

        stub.failing += "/app/usage.php"
        open()
        afterDelay()
        waitFor { posts == 2 }
        stub.failing.clear()
        // As at the next start: the kept batch goes out again.
        waitFor { CalculatorUsage.flush(app); afterDelay(); stub.usageBatchCount() == 2 }
        assertEquals(mapOf("tincture" to 3), stub.usageTotals())
        assertEquals(3, posts)
    }

    @Test fun whiskyPageGetsTheFourSectionsMergedWithTheFirstOfEachProductAndKeepsThem() {
        val web = calculators("Все расчёты")
        web.loadUrl(pages + "whisky.html")
        val cache = app.getSharedPreferences("whisky_catalog", Context.MODE_PRIVATE)
        compose.waitUntil(10_000) { compose.waitForIdle(); cache.contains("products") }
        val table = JSONObject(cache.getString("products", null)!!)
        fun rows(key: String) = table.getJSONArray(key).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        assertEquals(listOf("107", "108", "109"), rows("malt").map { it.getString("id") })
        // 102 is in the spirit and the beer yeast sections; 106 has no catalog path.
        assertEquals(listOf("101", "102", "103", "104", "113", "105"), rows("yeast").map { it.getString("id") })
        assertEquals("Спиртовые", rows("yeast")[1].getString("group"))
    }
}
