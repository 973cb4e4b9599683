/*
 * Drives MainActivity through the Compose rule to check the home screen after the intro, moving
 * between tabs, a palette kept across a restart, the guide walk-through, and the link cards on the
 * home screen. Each test first taps the intro away with skipIntro. Nodes are found by their
 * visible texts and content descriptions, so a label changed in the app has to change here too.
 */
package ru.ixvono.distill

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf
import android.content.Context
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsHomeOnceTheIntroEnds() {
        compose.skipIntro()
        compose.onNodeWithText("Калькулятор\nвинокура-творца").assertExists()
        // Every Tab entry's label must be on the home screen, so a new entry is checked without
        // editing this test.
        Tab.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
    }

    @Test fun eachTabOpensItsScreen() {
        compose.skipIntro()
        compose.onNodeWithText(Tab.ARTICLES.label).performClick()
        compose.onNodeWithText("Рецепты и статьи").assertExists()
        // For these tabs the test only asserts that the home title is gone; what each of them
        // shows is checked by other tests.
        for (tab in listOf(Tab.CALC, Tab.STORE, Tab.BASKET)) {
            compose.onNodeWithText(tab.label).performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("Калькулятор\nвинокура-творца").fetchSemanticsNodes().let { check(it.isEmpty()) }
        }
        compose.onNodeWithText(Tab.HOME.label).performClick()
        compose.onNodeWithText("Калькулятор\nвинокура-творца").assertExists()
    }

    @Test fun introReplaysOnRestartAndPaletteIsKept() {
        compose.skipIntro()
        compose.onNodeWithContentDescription("Оформление").performClick()
        compose.onNodeWithText("Медная кора").performClick()
        compose.onNodeWithText("Готово").performClick()
        val prefs = compose.activity.getSharedPreferences("app_appearance", Context.MODE_PRIVATE)
        assertEquals("copper", prefs.getString("palette", null))
        compose.mainClock.autoAdvance = false // the replayed intro would otherwise run to its end at once
        // Going down to CREATED and back to RESUMED stops and restarts the same activity without
        // recreating it. The test expects this to bring the intro back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // 100 ms later the intro must still be showing, because the clock now moves only when the
        // test moves it.
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithContentDescription("Калькулятор самогонщика", substring = true).assertExists()
    }

    @Test fun guideWalksItsStepsAndReturnsWhereItStarted() {
        compose.skipIntro()
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithText("Показать обучение").performClick()
        compose.onNodeWithText("Аккаунт ПримерШопа").assertExists()
        compose.onNodeWithText("Продолжить без регистрации").performClick()
        // onFirst is used because a step title may appear on more than one node. The SETTINGS step
        // is expected to carry "Готово" instead of "Далее", and after it the profile screen with
        // "Показать обучение" must be back.
        for (step in GuideStep.entries) {
            compose.onAllNodesWithText(step.title).onFirst().assertExists()
            compose.onNodeWithText(if (step == GuideStep.SETTINGS) "Готово" else "Далее").performClick()
        }
        compose.onNodeWithText("Показать обучение").assertExists()
        assertTrue(compose.activity.getSharedPreferences("app_guide", Context.MODE_PRIVATE).getBoolean("finished", false))
    }

    @Test fun homeCardsOpenTheShopAndTheCommunityWithAHintWhenALinkCannotOpen() {
        compose.skipIntro()
        compose.onNodeWithText("Telegram").performScrollTo().performClick()
        assertEquals("https://chat.example/telegram", shadowOf(compose.activity).nextStartedActivity.dataString)
        // With checkActivities(true), Robolectric fails startActivity for intents that no activity
        // resolves. The next card therefore cannot open, and its error hint must appear.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("MAX").performClick()
        compose.onNodeWithText("Не удалось открыть ссылку. Попробуйте ещё раз.").assertExists()
        compose.onNodeWithText("Открыть магазин").performScrollTo().performClick()
        compose.waitForIdle()
        // The shop card is expected to load the catalog in the app's own WebView rather than start
        // an outside activity.
        assertEquals("https://store.example/catalog/", shadowOf(compose.activity.shownWebView()).lastLoadedUrl)
    }
}
