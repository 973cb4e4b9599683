package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so each label can be passed
 * in directly. Only this label is bold.
 */
val openCalculators: @Composable RowScope.() -> Unit = { Text("Открыть калькуляторы", fontWeight = FontWeight.Bold) }

val goToShop: @Composable RowScope.() -> Unit = { Text("Перейти в магазин") }

val testShop: @Composable RowScope.() -> Unit = { Text("Тестовый магазин") }

val telegramButton: @Composable RowScope.() -> Unit = { Text("Telegram") }

val maxButton: @Composable RowScope.() -> Unit = { Text("MAX") }

val calculate: @Composable RowScope.() -> Unit = { Text("Рассчитать") }

val formulaOnSite: @Composable RowScope.() -> Unit = { Text("Формула на сайте") }
