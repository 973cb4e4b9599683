package ru.ixvono.distill

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun skipIntro() {
        compose.onNodeWithContentDescription("Калькулятор самогонщика", substring = true).performClick()
        compose.waitForIdle()
    }

    @Test fun startShowsHomeOnceTheIntroEnds() {
        skipIntro()
        compose.onNodeWithText("Калькулятор\nвинокура-творца").assertExists()
        Tab.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
    }

    @Test fun eachTabOpensItsScreen() {
        skipIntro()
        compose.onNodeWithText(Tab.ARTICLES.label).performClick()
        compose.onNodeWithText("Рецепты и статьи").assertExists()
        for (tab in listOf(Tab.CALC, Tab.STORE, Tab.BASKET)) {
            compose.onNodeWithText(tab.label).performClick()
            compose.waitForIdle()
            compose.onAllNodesWithText("Калькулятор\nвинокура-творца").fetchSemanticsNodes().let { check(it.isEmpty()) }
        }
        compose.onNodeWithText(Tab.HOME.label).performClick()
        compose.onNodeWithText("Калькулятор\nвинокура-творца").assertExists()
    }
}
