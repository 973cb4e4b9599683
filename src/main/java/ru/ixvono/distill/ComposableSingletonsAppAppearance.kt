/*
 * Keeps two fixed Russian text composables as singletons, so each is created once.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAppAppearance {

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val appearanceTitle: @Composable () -> Unit = {
        Text("Оформление")
    }
}
