package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ready: @Composable RowScope.() -> Unit = { Text("Готово") }

val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * No RowScope receiver here, unlike the button labels above, so these fit a text field's label
 * slot.
 */
val nameOrCompany: @Composable () -> Unit = { Text("Имя или компания") }

val contactInfo: @Composable () -> Unit = { Text("Телефон, email или Telegram") }

val whatToAdvertise: @Composable () -> Unit = { Text("Что хотите рекламировать") }
