package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * All four take a RowScope receiver, so they only fit Row-scoped content slots; none captures
 * state, so each instance is shared.
 */
internal object `ComposableSingletons$ArticlePdfDialogKt` {
  internal val `lambda$759380570`: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Закрыть")
  }

  internal val `lambda$-2004960509`: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "Скачать PDF")
  }

  internal val `lambda$-922966241`: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "←")
  }

  internal val `lambda$986851464`: @Composable RowScope.() -> Unit = @Composable {
      Text(text = "→")
  }
}
