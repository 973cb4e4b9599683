/*
 * Holds two fixed composable lambdas, an empty swipe background and a button label, each built
 * once and reused.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Константные lambda для ResultOffer.kt.
 */
internal object ComposableSingletonsResultOffer {
  /** Пустой фон для `SwipeToDismissBox`. */
  val swipeToDismissContent: @Composable RowScope.() -> Unit = {}

  /**
   * Button label «Позже»; the RowScope receiver fits the content slot of Material3 buttons.
   */
  val laterTextButton: @Composable RowScope.() -> Unit = {
    Text("Позже")
  }
}
