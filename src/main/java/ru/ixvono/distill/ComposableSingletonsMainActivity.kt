package ru.ixvono.distill

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * Константные composable-лямбды для MainActivity.kt.
 *
 * Иконки и тексты не зависят от внешнего state, поэтому вынесены в singleton.
 */
internal object ComposableSingletonsMainActivity {
  /**
   * Иконка кнопки «Назад».
   */
  val arrowBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.ArrowBack,
      contentDescription = "Назад",
    )
  }

  /**
   * Иконка «Оформление» (`R.drawable.ic_appearance`).
   */
  val appearanceIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_appearance),
      contentDescription = "Оформление",
    )
  }

  /**
   * Иконка уведомлений внутри `BadgedBox`.
   */
  val notificationsBadgeIcon: @Composable BoxScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.Notifications,
      contentDescription = "Уведомления",
    )
  }

  /**
   * Иконка профиля.
   */
  val profileIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Person,
      contentDescription = "Профиль",
    )
  }

  /**
   * Текст «Зарегистрироваться в магазине» для `TextButton`.
   */
  val loginTextButton: @Composable RowScope.() -> Unit = {
    Text("Зарегистрироваться в магазине")
  }

  /**
   * Текст «Показать обучение» для `TextButton`.
   */
  val showTrainingTextButton: @Composable RowScope.() -> Unit = {
    Text("Показать обучение")
  }

  /**
   * Текст «Обновить» для `TextButton`.
   */
  val refreshTextButton: @Composable RowScope.() -> Unit = {
    Text("Обновить")
  }

  /**
   * Текст «Демо-корзина» для `TextButton`.
   */
  val demoCartTextButton: @Composable RowScope.() -> Unit = {
    Text("Демо-корзина")
  }

  /**
   * Текст «Демо-профиль» для `TextButton`.
   */
  val demoProfileTextButton: @Composable RowScope.() -> Unit = {
    Text("Демо-профиль")
  }
}
