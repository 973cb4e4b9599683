/*
 * Holds one shared composable lambda that draws the Russian retry label, for row-based slots such
 * as button content.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWebScreens {
    @JvmField
    val retryText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
