package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Константные lambda для PublishedArticles.kt.
 */
internal object ComposableSingletonsPublishedArticles {
  /**
   * Текст «Обновить статьи» для кнопки обновления.
   */
  val refreshArticlesTextButton: @Composable RowScope.() -> Unit = {
    Text("Обновить статьи")
  }
}
