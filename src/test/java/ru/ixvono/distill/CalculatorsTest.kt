/*
 * Drives the two native calculator tiles with their prefilled inputs, checking a formatted result
 * and a validation message for each. A second test calls the dilution entry of Calculators
 * directly to read the messages its calculate throws. No stub server is started here.
 */
package ru.ixvono.distill

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvono.calculators.Calculators

@RunWith(RobolectricTestRunner::class)
class CalculatorsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls before clicking because the tile or button may be off screen. waitForIdle lets the
     * next assertion see the recomposed result.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * The index counts every editable node on screen in order, so field(3) is the fourth input of
     * the open calculator.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    // Job 1: the two native tiles open CalcScreen, which computes and shows the code's messages.
    @Test fun quickStartTilesOpenNativeCalculatorsThatCompute() {
        compose.skipIntro()

        tap("Разбавление спирта")
        compose.onNodeWithText("Разбавление самогона").assertExists()
        // Computes from the default inputs. Results are shown with a comma as the decimal
        // separator.
        tap("Рассчитать")
        compose.onNodeWithText("3,750 л").assertExists()
        // An empty first field makes the error name that field's label.
        field(0).performTextClearance()
        tap("Рассчитать")
        compose.onNodeWithText("Введите число: Исходный объём, л").assertExists()

        compose.onNodeWithContentDescription("Назад").performClick()
        tap("Смешивание спиртов для итоговой крепости")
        tap("Рассчитать")
        compose.onNodeWithText("42,00 %").assertExists()
        // Replaces the fourth input's value with 97, above the 96% bound the message states.
        field(3).performTextReplacement("97")
        tap("Рассчитать")
        compose.onNodeWithText("Суммарный объём должен быть больше 0, крепость каждой жидкости — от 0 до 96%.").assertExists()
    }

    // Dilution's own range rule (target below the start) and the overflow guard of calculate.
    @Test fun dilutionRejectsOutOfRangeAndOverflow() {
        val dilution = Calculators.all.single { it.id == "calc-46" }
        // Yields the thrown exception's message, or null when calculate succeeds, so a passing
        // calculation fails the equality checks.
        fun message(vararg input: String) = runCatching { dilution.calculate(input.toList()) }.exceptionOrNull()?.message
        // The target of 40 equals the start of 40, which breaks the "below the start" condition.
        assertEquals("Объём должен быть больше 0, исходная крепость — не выше 96%, целевая — больше 0% и ниже исходной.", message("5", "40", "40"))
        // The volume 1e308 sits near Double's largest value of about 1.8e308, so scaling it by any
        // factor above about 1.8 leaves the range; this is the input that reaches the overflow
        // message.
        assertEquals("Значения слишком велики", message("1e308", "96", "0.0001"))
    }
}
