package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one instance is shared by every caller; editing a label changes
 * it everywhere it is used.
 */
internal object `ComposableSingletons$AppNewsKt` {
  internal val `lambda$-513046357`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Понятно",
    )
  }

  /**
   * No RowScope receiver here, so this fits a plain () -> Unit slot rather than Row-scoped
   * content.
   */
  internal val `lambda$698993855`: @Composable () -> Unit = @Composable {
    Text(
        text = "Что нового",
    )
  }

  internal val `lambda$1076234567`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Открыть в Google Play",
    )
  }

  internal val `lambda$1701887064`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Проверить уведомление",
    )
  }

  internal val `lambda$-176838646`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Проверить обновления",
    )
  }

  internal val `lambda$2064380382`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Читать статью",
    )
  }

  internal val `lambda$-848154434`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Обновить",
    )
  }

  internal val `lambda$-1421137585`: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Настройки уведомлений",
    )
  }
}
