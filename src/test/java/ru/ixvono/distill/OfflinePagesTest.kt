/*
 * Checks the offline calculator pages served from the appassets host under assets/calculators, the
 * storage bridge those pages call, and how feedback paths are built. shownWebView takes the first
 * WebView under the decor view, so each helper reads the page the current screen shows, and it
 * fails when there is none. Loaded URLs come from Robolectric's WebView shadow.
 */
package ru.ixvono.distill

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WebView the current screen shows. */
internal fun Activity.shownWebView(): WebView = window.decorView.webViews().firstOrNull() ?: error("no WebView on screen")

@RunWith(RobolectricTestRunner::class)
class OfflinePagesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pages = "https://appassets.androidplatform.net/assets/calculators/"

    private fun tap(text: String, scroll: Boolean = false) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    private fun loaded() = shadowOf(compose.activity.shownWebView()).lastLoadedUrl

    // Job 1: the calculations tab and the web tiles load their page and slug.
    @Test fun calculationsTabAndWebTilesLoadTheirPages() {
        compose.skipIntro()
        tap(Tab.CALC.label)
        assertEquals("${pages}index.html", loaded())
        tap(Tab.HOME.label)
        tap("Сахаристость фруктов", scroll = true)
        // The fruit tile is expected to open the same index page, with the calculator's slug as
        // the fragment.
        assertEquals("${pages}index.html#fruit-brix-temperature", loaded())
        tap(Tab.HOME.label)
        tap("Рецептурник настоек", scroll = true)
        assertEquals("${pages}tincture.html", loaded())
    }

    // Job 2: the page's storage bridge reaches only its two keys; an empty value removes the entry.
    @Test fun calculationStorageServesOnlyItsTwoKeys() {
        compose.skipIntro()
        tap(Tab.CALC.label)
        val storage = shadowOf(compose.activity.shownWebView()).getJavascriptInterface("MangalCalculationStorage") as CalculationStorage
        val preferences = compose.activity.getSharedPreferences("calculation_storage", Context.MODE_PRIVATE)
        for (key in listOf("mangal-calculation-journal-v1", "mangal-sugar-mash-draft-v1")) {
            assertTrue(storage.write(key, "[1]"))
            assertEquals("[1]", storage.read(key))
            // An empty value must succeed and remove the key from calculation_storage instead of
            // storing an empty string.
            assertTrue(storage.write(key, ""))
            assertFalse(preferences.contains(key))
        }
        // A key outside the two can be neither read (an empty string comes back) nor written
        // (false), even when the preferences already hold it, and its stored "[2]" stays
        // untouched.
        preferences.edit().putString("other", "[2]").commit()
        assertEquals("", storage.read("other"))
        assertFalse(storage.write("other", "[3]"))
        assertEquals("[2]", preferences.getString("other", null))
        // An over-long value, here 2,000,001 characters, must be refused with false rather than
        // stored.
        assertFalse(storage.write("mangal-calculation-journal-v1", "x".repeat(2_000_001)))
    }

    // Job 3: only the accepted calculator ids give a feedback path, with title and data trimmed.
    // (The MangalFeedback listener needs WEB_MESSAGE_LISTENER, which Robolectric lacks.)
    @Test fun feedbackPathOnlyForAcceptedCalculators() {
        fun feedback(calculator: String, title: String = "", data: String = "") =
            calculatorFeedbackPath(JSONObject().put("calculator", calculator).put("title", title).put("data", data).toString())
        // A 200-character title comes back cut to 150 characters, and 3,000 characters of data
        // come back cut to 2,500. Both sit in a JSON fragment of a URI whose path is
        // APP_FEEDBACK_PATH.
        val path = Uri.parse(feedback("fruit-brix-temperature", "t".repeat(200), "d".repeat(3_000)))
        assertEquals(APP_FEEDBACK_PATH, path.path)
        val sent = JSONObject(path.fragment!!)
        assertEquals("fruit-brix-temperature", sent.getString("calculator"))
        assertEquals("t".repeat(150), sent.getString("title"))
        assertEquals("d".repeat(2_500), sent.getString("data"))
        listOf("calc-46", "tincture", "wine-so2-iodometry").forEach { assertNotNull(it, feedback(it)) }
        // calc-46 passes while calc-1000 does not, so the number is bounded. A different name, a
        // bare prefix and an empty id are all refused, each with the id as the assertion message.
        listOf("calc-1000", "sugar-mash", "wine-so2-", "").forEach { assertNull(it, feedback(it)) }
        assertNull(calculatorFeedbackPath("not json"))
        // 6,000 characters of data are refused outright rather than cut to 2,500, so trimming only
        // covers data up to some size.
        assertNull(feedback("calc-46", data = "d".repeat(6_000)))
    }
}
