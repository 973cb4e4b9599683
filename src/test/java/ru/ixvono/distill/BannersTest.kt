/*
 * Checks banners in three places: the home offer card with its thumbnail and link, a native
 * calculator's category banner, and the pacing rules of MainModel.resultOffer. The stub's data is
 * rewritten before the activity starts, so that each placement holds a known banner. The UI tests
 * wait on text and layout bounds. The pacing test calls the model directly and counts which calls
 * return an offer.
 */
package ru.ixvono.distill

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home offer, a native calculator's banner slot and the result offer rules of MainModel. */
@RunWith(RobolectricTestRunner::class)
class BannersTest {
    // The home feed keeps only b-yeast (with a thumbnail), the spirits category only b-meter.
    private val stub = startStub {
        // replace silently returns the text unchanged when its pattern does not match, so both
        // patterns must match the served data exactly, spacing included.
        it.replace("\"categories\": [\"Винокурение\", \"whisky\"]", "\"categories\": [\"whisky\"]")
            .replace("\"placements\": [\"home\", \"result\"]", "\"placements\": [\"result\"]")
    }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun stop() = stub.stop()

    @Test fun homeOfferShowsTheFeedBannerWithItsThumbnailAndOpensItsSection() {
        compose.skipIntro()
        compose.waitForText("Дрожжи для виски")
        // The card is found as the node defining a LiveRegion, and onNode fails if more than one
        // node defines it.
        val card = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion))
        val title = compose.onNodeWithText("Дрожжи для виски")
        // Once the thumbnail is drawn, the 54 dp image stands before the title.
        compose.waitUntil(10_000) {
            // waitUntil polls for up to 10 000 ms until the title's left edge lies more than 54 dp
            // right of the card's.
            title.getUnclippedBoundsInRoot().left - card.getUnclippedBoundsInRoot().left > 54.dp
        }
        compose.onNodeWithText("К товару").performScrollTo().performClick()
        compose.onNodeWithText("← На главную").assertExists()
        // The section opens in a dialog whose window must hold exactly one WebView; its last
        // loaded URL is the banner's store link.
        val store = ShadowDialog.getLatestDialog().window!!.decorView.webViews().single()
        assertEquals("https://store.example/catalog/spirtovye_drozhzhi/", shadowOf(store).lastLoadedUrl)
    }

    @Test fun calculatorBannerOfItsCategoryOpensItsProduct() {
        compose.skipIntro()
        // A semantics click rather than a touch, because a touch could land on the home offer
        // arriving meanwhile.
        compose.onNodeWithText("Разбавление спирта").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Спиртомер АСП-3")
        compose.onNodeWithText("Проверьте крепость перед разбавлением.").assertExists()
        compose.onNodeWithText("Спиртомер АСП-3").performScrollTo().performClick()
        compose.waitForText("Ареометр 0–100% со свидетельством о поверке.")
    }

    /**
     * Trace: calls 1–4 give true, false, false, false. Call 5 is due but its fetch fails, so it
     * gives false and stays due. Call 6 then shows, calls 7–9 do not, and call 10 does. Calls
     * 11–15 give none, because three offers (calls 1, 6 and 10) were already shown that day.
     */
    @Test fun resultOfferOnFirstRunEveryFifthAtMostThreeADayAndDueAfterAFailedFetch() = runBlocking {
        val model = MainModel(ApplicationProvider.getApplicationContext())
        // Each call advances the model's own counter, so the lists continue one count across all
        // the assertions below.
        suspend fun offers(count: Int) = (1..count).map { model.resultOffer("whisky", "whisky") != null }
        assertEquals(listOf(true, false, false, false), offers(4)) // the first run
        stub.failing += "/app/banners.php"
        assertEquals(listOf(false), offers(1)) // the 5th, whose fetch fails
        stub.failing.clear()
        assertEquals(listOf(true, false, false, false, true), offers(5)) // the 6th (still due) and the 10th
        assertEquals(listOf(false, false, false, false, false), offers(5)) // the 15th: three shown today
    }
}
