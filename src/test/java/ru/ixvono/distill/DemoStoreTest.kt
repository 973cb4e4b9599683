/*
 * Exercises the demo store through the UI, MainModel and StoreRepository against a stub server.
 * The covered areas are browsing and search, basket limits, checkout retries, profile storage,
 * error wording and offline use. loadedModel builds a model and waits until its asynchronous
 * refresh ends. settle waits until neither a busy nor a refreshing flag is set, so every assertion
 * on state.value follows one of these waits. The stub's failure switches (down, replyLost,
 * forgetSessions) decide which error each call meets.
 */
package ru.ixvono.distill

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvono.data.StoreRepository

@RunWith(RobolectricTestRunner::class)
class DemoStoreTest {
    private val stub = startStub()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun stop() = stub.stop()

    /**
     * refresh returns before the sync ends; polling refreshing makes state.products the synced
     * list.
     */
    private fun loadedModel() = MainModel(app).also { it.refresh(); waitFor { !it.state.value.refreshing } }
    private fun MainModel.product(id: String) = state.value.products.first { it.id == id }
    /**
     * A product with no basket line reads as 0, so removal can be checked by quantity.
     */
    private fun MainModel.quantity(id: String) = basket.value.firstOrNull { it.productId == id }?.quantity ?: 0
    private fun MainModel.settle() = waitFor { !state.value.busy && !state.value.refreshing }
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun demoStoreFromHomeToReceiptAndHistory() {
        // Seeds the basket with the id "gone" before the UI starts; the basket later shows it as
        // no longer available.
        runBlocking { StoreRepository(app, BuildConfig.API_URL).changeQuantity("gone", 1, 5) }
        compose.skipIntro()
        tap("Тестовый магазин")
        compose.waitForText("Дистиллятор 10 л")
        val search = compose.onNode(hasSetTextAction())
        // "ML-20" is not in the peat malt's name, yet it matches, so search covers more than the
        // visible title.
        search.performTextInput("ML-20")
        compose.onNodeWithText("Солод торфяной, 1 кг").assertExists()
        compose.onNodeWithText("Турбо-дрожжи 48 ч").assertDoesNotExist()
        search.performTextClearance()
        search.performTextInput("нет такого")
        compose.onNodeWithText("Ничего не найдено").assertExists()
        search.performTextClearance()
        compose.onNodeWithText("Дрожжи").performClick()
        compose.onNodeWithText("Солод торфяной, 1 кг").assertDoesNotExist()
        tap("Турбо-дрожжи 48 ч")
        // After going back, the search field is there again and the add-to-basket button is gone,
        // which shows the detail screen closed.
        compose.onNodeWithContentDescription("Назад").performClick()
        search.assertExists()
        compose.onNodeWithText("В корзину").assertDoesNotExist()
        tap("Турбо-дрожжи 48 ч")
        tap("В корзину")
        compose.waitForText("Добавить ещё · в корзине 1")
        compose.onNodeWithText("Демо-корзина").performClick()
        compose.onNodeWithText("Товар больше не доступен").assertExists()
        tap("Удалить из корзины")
        // waitForIdle inside the poll makes each check see the recomposed tree after the removal.
        waitFor { compose.waitForIdle(); compose.onAllNodesWithText("Товар больше не доступен").fetchSemanticsNodes().isEmpty() }
        tap("Оформить демо-заказ")
        compose.waitForText("Демо-заказ оформлен")
        compose.onNodeWithText("Корзина пуста").assertExists()
        compose.onNodeWithText("Демо-профиль").performClick()
        compose.waitForText("Турбо-дрожжи 48 ч × 1")
    }

    @Test fun catalogIsBundledUntilTheFirstSyncThenTheServersIsCached() = runBlocking {
        val repository = StoreRepository(app, BuildConfig.API_URL)
        // Before any sync the repository holds four bundled products in this order. After refresh,
        // the local catalog holds the server's ten products, compared sorted because their order
        // may differ.
        assertEquals(listOf("turbo-yeast", "pale-malt", "enzyme-g", "hydrometer"), repository.localCatalog().map { it.id })
        val state = loadedModel().state.value
        assertEquals(10, state.products.size)
        assertEquals(listOf("pickup", "courier", "post"), state.delivery.map { it.id })
        assertEquals(state.products.map { it.id }.sorted(), repository.localCatalog().map { it.id }.sorted())
    }

    @Test fun basketQuantityStaysWithinStockAndAtMost99() {
        val model = loadedModel()
        // Asking for 5 ends at 3 because of stock, and 150 ends at the 99 cap. The later -1 and +1
        // act as deltas, moving 3 to 2 and back to 3.
        model.change(model.product("whisky-yeast"), 5)
        waitFor { model.quantity("whisky-yeast") == 3 }
        model.change(model.product("enzyme-g"), 150)
        waitFor { model.quantity("enzyme-g") == 99 }
        model.change(model.product("whisky-yeast"), -1)
        waitFor { model.quantity("whisky-yeast") == 2 }
        model.change(model.product("whisky-yeast"), 1)
        waitFor { model.quantity("whisky-yeast") == 3 }
        // Basket lines keep the order in which products were first added.
        assertEquals(listOf("whisky-yeast", "enzyme-g"), model.basket.value.map { it.productId })
        model.remove("whisky-yeast")
        waitFor { model.quantity("whisky-yeast") == 0 }
        assertEquals(99, model.quantity("enzyme-g"))
    }

    @Test fun retriedCheckoutSendsTheSameRequestAndIsPlacedOnce() {
        val model = loadedModel()
        model.change(model.product("pale-malt"), 2)
        waitFor { model.quantity("pale-malt") == 2 }
        // The stub handles the order but its reply does not arrive, so the first checkout reports
        // the server as unreachable.
        stub.replyLost += "/v1/orders"
        model.checkout("courier")
        model.settle()
        assertEquals("Демо-сервер недоступен. Проверьте подключение и повторите попытку.", model.state.value.error)
        stub.replyLost.clear()
        model.checkout("courier")
        waitFor { model.state.value.receipt != null && model.basket.value.isEmpty() }
        // Two units at 22000 plus 35000 make 79000 minor units. With one order on the stub and
        // stock 38, the retry did not place or deduct a second time.
        assertEquals(2 * 22000L + 35000L, model.state.value.receipt!!.totalMinor)
        assertEquals(1, stub.orderCount())
        assertEquals(38, stub.stock("pale-malt"))
    }

    @Test fun profileNameIsKeptOnTheServerWithPushConsent() {
        val model = MainModel(app)
        // Saving through one model and reading the name back in the UI shows the server keeps the
        // profile.
        model.saveProfile("Иван Петрович", true)
        waitFor { model.state.value.savedProfile }
        compose.skipIntro()
        tap("Тестовый магазин")
        compose.onNodeWithText("Демо-профиль").performClick()
        compose.waitForText("Иван Петрович")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Иван")
        tap("Сохранить имя")
        compose.waitForText("Настройки сохранены")
        // A fresh model has no in-memory profile, so the name and the earlier push consent must
        // come from the server.
        val again = MainModel(app)
        again.loadProfile()
        waitFor { again.state.value.profile.name == "Иван" }
        assertEquals(true, again.state.value.profile.pushConsent)
    }

    @Test fun serverErrorsReachTheStoreAsTheCodeWordsThem() {
        val model = loadedModel()
        val yeast = model.product("whisky-yeast")
        model.change(yeast, 3)
        waitFor { model.quantity("whisky-yeast") == 3 }
        // "teleport" is not one of the delivery ids, so the server rejects the order as invalid
        // data.
        model.checkout("teleport")
        model.settle()
        assertEquals("Проверьте данные заказа и попробуйте ещё раз.", model.state.value.error)
        model.checkout("pickup")
        model.settle()
        waitFor { model.basket.value.isEmpty() }
        // The pickup order above already took these units, so ordering three again meets the stock
        // error.
        model.change(yeast, 3)
        waitFor { model.quantity("whisky-yeast") == 3 }
        model.checkout("pickup")
        model.settle()
        assertEquals("Проверьте наличие и количество товаров в корзине.", model.state.value.error)
        // With sessions forgotten the stub no longer knows the app's session; with the stub down
        // no reply comes at all.
        stub.forgetSessions()
        model.loadProfile()
        model.settle()
        assertEquals("Демо-сессия больше не действует. Проверьте, что подключён тот же сервер.", model.state.value.error)
        stub.down = true
        model.loadProfile()
        model.settle()
        assertEquals("Демо-сервер недоступен. Проверьте подключение и повторите попытку.", model.state.value.error)
    }

    @Test fun withoutAServerTheStoreWorksOfflineAndCheckoutSaysSo() = runBlocking {
        // An empty API URL leaves the repository on its bundled catalog of four products, and
        // basket changes still work locally.
        val repository = StoreRepository(app, "")
        assertEquals(4, repository.localCatalog().size)
        repository.changeQuantity("turbo-yeast", 1, 12)
        // Checkout alone needs the server, so it throws an IOException saying none is configured.
        val error = assertThrows(IOException::class.java) { runBlocking { repository.checkout("pickup") } }
        assertEquals("Сервер демо-магазина не настроен", error.message)
    }
}
