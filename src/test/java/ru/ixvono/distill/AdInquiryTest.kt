/*
 * Runs the app against a stub server whose data has the "home" placement removed, so the home feed
 * has no banner and shows the free ad space instead. The test opens the inquiry form from that
 * space, fills two fields, sends it and waits for the confirmation. It then checks that the stub
 * stored the typed message.
 */
package ru.ixvono.distill

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With no banner in the home feed, the free ad space takes an inquiry for the operator. */
@RunWith(RobolectricTestRunner::class)
class AdInquiryTest {
    /**
     * Deleting the `"home", ` entry from the stub's data text is what leaves the home feed without
     * a banner.
     */
    private val stub = startStub { it.replace("\"home\", ", "") }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun stop() = stub.stop()

    @Test fun freeAdSpaceSendsAnInquiry() {
        compose.skipIntro()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Здесь может быть ваша реклама").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Написать").performScrollTo().performClick()
        // Fields are indexed in on-screen order. Field 0 is left empty, the handle goes into field
        // 1 and the message into field 2, so reordering the form's inputs breaks these indexes.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextInput("@grill_shop")
        fields[2].performTextInput("Угли и решётки")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Заявка отправлена").fetchSemanticsNodes().isNotEmpty() }
        // single() throws unless exactly one inquiry reached the stub, so a duplicate send fails
        // the test too.
        assertEquals("Угли и решётки", stub.inquiries().single().get("message").asString)
    }
}
