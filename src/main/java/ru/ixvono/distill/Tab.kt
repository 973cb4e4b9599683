/*
 * Defines the fixed set of navigation tabs, each pairing a label string with a filled Material
 * icon vector.
 */
package ru.ixvono.distill

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/** Вкладки навигации: подпись и значок. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each ordinal, from HOME at 0 to ARTICLES at 4, so reordering entries
     * changes their ordinals and the order of values().
     */
    HOME("Главная", Icons.Filled.Home),
    CALC("Расчёты", Icons.Filled.List),
    STORE("Магазин", Icons.Filled.Menu),
    BASKET("Корзина", Icons.Filled.ShoppingCart),
    ARTICLES("Статьи", Icons.Filled.Info),
}
