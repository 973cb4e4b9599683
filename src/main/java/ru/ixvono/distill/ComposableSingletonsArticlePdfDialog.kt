/*
 * Keeps four fixed button labels (two text labels and two arrow glyphs) as shared composable
 * lambdas with a RowScope receiver, created once and reused as button content.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsArticlePdfDialog {
  internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Закрыть")
  }

  internal val downloadPdfLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Скачать PDF")
  }

  /**
   * The arrows are plain Text characters, so no icon resource is needed.
   */
  internal val previousPageLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "←")
  }

  internal val nextPageLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "→")
  }
}
