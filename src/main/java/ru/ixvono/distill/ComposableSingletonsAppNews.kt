/*
 * Keeps one shared composable lambda per fixed Russian text label, each drawing a single Material3
 * Text. As vals of an object, each lambda is created once, and callers get the same instance on
 * every recomposition.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppNews {
  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this label and the
   * later ones can be passed directly as button content.
   */
  internal val understoodLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Понятно",
    )
  }

  /**
   * Without a RowScope receiver, this lambda fits plain slots such as a dialog title.
   */
  internal val whatsNewTitle: @Composable () -> Unit = @Composable {
    Text(
        text = "Что нового",
    )
  }

  internal val openInGooglePlayLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Открыть в Google Play",
    )
  }

  internal val testNotificationLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Проверить уведомление",
    )
  }

  internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Проверить обновления",
    )
  }

  internal val readArticleLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Читать статью",
    )
  }

  internal val refreshLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Обновить",
    )
  }

  internal val notificationSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Настройки уведомлений",
    )
  }
}
