/*
 * Composes BitrixCatalogScreen on its own against the stub's catalog API and walks its flow. The
 * flow is a failed first load with a retry, paging forward and back, opening a section, a text
 * search and a product's detail. The tall window qualifier lets more of the list be composed at
 * once, so the assertions on items need no scrolling.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** BitrixCatalogScreen (the STORE tab when BITRIX_CATALOG) against the stand-in's catalog API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CatalogTest {
    private val stub = startStub()
    @get:Rule val compose = createComposeRule()
    @After fun stop() = stub.stop()

    @Test fun catalogScreenRetriesPagesOpensSectionsSearchesAndShowsAProduct() {
        // The stub is down before setContent, so the very first page load fails and the error text
        // appears.
        stub.down = true
        compose.setContent { BitrixCatalogScreen(Modifier.fillMaxSize()) {} }
        compose.waitForText("Каталог временно недоступен")
        stub.down = false
        compose.onNodeWithText("Повторить").performClick()
        compose.waitForText("Турбо-дрожжи 48 ч")

        // The next page replaces the list rather than appending to it, which is why the first
        // page's item must disappear.
        compose.onNodeWithText("Ещё товары").performClick()
        compose.waitForText("Дрожжи Kveik Voss")
        compose.onNodeWithText("Турбо-дрожжи 48 ч").assertDoesNotExist()
        // Going back restores the first page's items.
        compose.onNodeWithText("Назад").performClick()
        compose.waitForText("Турбо-дрожжи 48 ч")

        compose.onNodeWithText("Оборудование").performClick()
        compose.waitForText("Измерительные приборы")
        compose.onNodeWithText("Спиртомер АСП-3").assertExists()
        // Leaves the section before searching, so the search runs over all products.
        compose.onNodeWithText("Ко всем товарам").performClick()

        // onNode requires that exactly one editable node is on screen, the search field.
        compose.onNode(hasSetTextAction()).performTextInput("торф")
        compose.waitForText("Солод торфяной, 1 кг")
        compose.onNodeWithText("Солод пильзенский, 1 кг").assertDoesNotExist()
        compose.onNodeWithText("Солод торфяной, 1 кг").performClick()
        compose.waitForText("Копчёный на торфе солод.")
        // Price and availability share one text node.
        compose.onNodeWithText("390 ₽ · В наличии").assertExists()
    }
}
