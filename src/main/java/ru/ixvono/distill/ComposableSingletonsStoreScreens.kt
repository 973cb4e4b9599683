/*
 * Holds shared composable lambdas for store screens, each drawing one fixed Russian label or the
 * filled search icon, so callers can pass one instance into a slot parameter. Lambdas with a
 * RowScope receiver fit row-based slots such as button content, while receiverless ones fit slots
 * like text-field labels. None keeps state or needs a call order.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsStoreScreens {
    @JvmField
    val checkConnectionText: @Composable RowScope.() -> Unit = {
        Text("Проверить подключение")
    }

    @JvmField
    val nameOrArticleLabel: @Composable () -> Unit = {
        Text("Название или артикул")
    }

    @JvmField
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null
        )
    }

    @JvmField
    val toStoreText: @Composable RowScope.() -> Unit = {
        Text("В магазин")
    }

    @JvmField
    val updatePricesText: @Composable RowScope.() -> Unit = {
        Text("Обновить цены и наличие")
    }

    @JvmField
    val minusText: @Composable RowScope.() -> Unit = {
        Text("\u2212")
    }

    @JvmField
    val plusText: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    @JvmField
    val deleteText: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    @JvmField
    val refreshText: @Composable RowScope.() -> Unit = {
        Text("Обновить")
    }

    @JvmField
    val demoOrderText: @Composable RowScope.() -> Unit = {
        Text("Оформить демо-заказ")
    }

    @JvmField
    val nameText: @Composable () -> Unit = {
        Text("Имя")
    }

    @JvmField
    val saveText: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    @JvmField
    val updateHistoryText: @Composable RowScope.() -> Unit = {
        Text("Обновить историю")
    }
}
