/*
 * Keeps fixed Russian text composables as singletons for a store-account registration prompt:
 * button labels, a title, a scrollable explanation body and an empty slot. Each value is assigned
 * once and reused on every composition that reads it.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsAppGuide {

    /**
     * The RowScope receivers on these labels match the content slot of Material 3 buttons.
     */
    internal val registerButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Зарегистрироваться")
    }

    internal val continueWithoutRegistrationLabel: @Composable RowScope.() -> Unit = {
        Text("Продолжить без регистрации")
    }

    internal val accountTitle: @Composable () -> Unit = {
        Text("Аккаунт ПримерШопа")
    }

    /**
     * The body scrolls vertically, so all three paragraphs stay reachable when the space it gets
     * is too short. The paragraphs are spaced 12 dp apart.
     */
    internal val guideContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The paragraphs explain the benefits of registering, mention planned bonuses and a
            // referral program, and state that registration is voluntary.
            Text("Создайте аккаунт магазина, чтобы видеть свои заказы и данные покупателя в личном кабинете.")
            Text("Планируем добавить баллы и бонусы за покупки, а также программу «Пригласи друга». Для участия понадобится аккаунт.")
            Text("Регистрация добровольная. Калькуляторы и статьи доступны без аккаунта.")
        }
    }

    internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Пропустить")
    }

    // Content slot that intentionally renders nothing.
    internal val emptyBlock: @Composable () -> Unit = {
    }
}
