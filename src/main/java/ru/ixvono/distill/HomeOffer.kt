/*
 * Shows the home-screen offer card and, when there is no banner, a form for advertising inquiries.
 * HomeOffer polls model.homeOffers() through produceState while the screen is visible and resumed,
 * then picks one banner at random. It reports "view" and "click" events through model.track, using
 * a saved counted flag keyed on the banner id. Tapping the card either opens ResultOfferCatalog
 * for the banner's store section or opens AdInquiryDialog. AdInquiryDialog sends an AdInquiry with
 * model.sendAdInquiry and switches to a confirmation view once the call returns true.
 */
package ru.ixvono.distill

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutBoundsHolder
import androidx.compose.ui.layout.onVisibilityChanged
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.ixvono.data.AdInquiry
import ru.ixvono.data.Banner

/**
 * These are reusable label slots. The RowScope receivers fit the content slot of Button and
 * TextButton, and the plain lambdas fit the label parameter of a text field.
 */
val ready: @Composable RowScope.() -> Unit = { Text("Готово") }

val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val nameOrCompany: @Composable () -> Unit = { Text("Имя или компания") }

val contactInfo: @Composable () -> Unit = { Text("Телефон, email или Telegram") }

val whatToAdvertise: @Composable () -> Unit = { Text("Что хотите рекламировать") }

// Рекламный баннер на главной: список обновляется каждые 30 с, пока экран виден и в RESUMED.
// Показ засчитывается после 1 с видимости; тап засчитывает click и открывает витрину
// раздела баннера, а без баннера — заявку на рекламу.
@Composable
fun HomeOffer(model: MainModel, viewport: LayoutBoundsHolder, screenVisible: Boolean) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // produceState remembers its state without keys, so the last loaded list survives when
    // screenVisible or lifecycleState changes. Only the producer coroutine is cancelled and
    // restarted.
    val offers by produceState<List<Banner>?>(
        initialValue = null,
        screenVisible,
        lifecycleState,
    ) {
        // While the screen is hidden or not resumed, no polling runs. Coming back restarts the
        // producer, which fetches at once instead of waiting out the rest of the 30-second
        // interval.
        if (!screenVisible || lifecycleState != Lifecycle.State.RESUMED) return@produceState
        while (true) {
            // Ответ null не стирает уже показанные баннеры.
            model.homeOffers()?.let { value = it }
            // A key change cancels this delay, so a loop never runs after the screen stops being
            // visible or resumed.
            delay(30_000)
            if (!isActive) break
        }
    }
    // The list stays null until the first non-null response, so nothing is drawn before that. An
    // empty list is not null: it gives a null banner, and the card is still shown.
    val list = offers ?: return
    // The pick is redone only when the list changes by equality. A refresh that returns an equal
    // list keeps the same banner on screen.
    val banner = remember(list) { list.randomOrNull() }
    // Both flags are keyed on the banner id. When the refresh picks a different banner, dismissed
    // and counted reset to false for it. A null banner shares one null key.
    var dismissed by rememberSaveable(banner?.id) { mutableStateOf(false) }
    var counted by rememberSaveable(banner?.id) { mutableStateOf(false) }
    // This flag is not saved because onVisibilityChanged sets it again after recreation.
    var visible by remember { mutableStateOf(false) }
    // A non-null value means the catalog is open. While it is open, view counting is paused.
    var catalog by rememberSaveable { mutableStateOf<String?>(null) }
    var showAdInquiry by rememberSaveable { mutableStateOf(false) }
    // Any key change cancels a pending delay. For example, if the card becomes visible and is
    // scrolled away after 0.6 seconds, the effect restarts, the condition is false, and no view is
    // recorded.
    LaunchedEffect(banner, visible, lifecycleState, screenVisible, dismissed, catalog, counted) {
        if (banner != null && visible && screenVisible && !dismissed && !counted &&
            lifecycleState == Lifecycle.State.RESUMED && catalog == null
        ) {
            delay(1_000) // коалесцинг 1 с: короткий пролёт не считается
            // counted is saved per banner id, so a configuration change does not record the same
            // view again.
            counted = true
            model.track(banner, "view")
        }
    }
    if (!dismissed) {
        Box(
            Modifier.onVisibilityChanged(viewportBounds = viewport, minFractionVisible = 0.5f) {
                visible = it
            },
        ) {
            ResultOfferCard(
                banner = banner,
                model = model,
                dismiss = { dismissed = true },
                open = {
                    if (banner == null) {
                        showAdInquiry = true
                    } else {
                        // A tap that arrives before the one-second view timer completes records
                        // the view first. This way a click is never tracked without a view for the
                        // same banner.
                        if (!counted) {
                            counted = true
                            model.track(banner, "view")
                        }
                        model.track(banner, "click")
                        // The catalog opens for whatever section storeSection() returns. Its back
                        // action sets the value to null again.
                        catalog = banner.storeSection()
                    }
                },
            )
        }
    }
    catalog?.let { section ->
        ResultOfferCatalog(
            path = section,
            backLabel = "← На главную",
            dismiss = { catalog = null },
        )
    }
    // The dialog opens only from a tap on a card with no banner.
    if (showAdInquiry) {
        AdInquiryDialog(model = model, onDismiss = { showAdInquiry = false })
    }
}

/**
 * The dialog has two modes. It shows the form until a send succeeds, then shows a confirmation
 * with a single close button.
 */
@Composable
private fun AdInquiryDialog(
    model: MainModel,
    onDismiss: () -> Unit,
) {
    var name by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    // The id is regenerated only when a field changes. A retry after a failed send with unchanged
    // text therefore sends the same id, and any edit produces a new one.
    val id = rememberSaveable(name, contact, message) { UUID.randomUUID().toString() }
    var sent by rememberSaveable { mutableStateOf(false) }
    // sending and failed are not saved. After recreation the form comes back enabled and without
    // the error line.
    var sending by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing back does nothing while a send is in progress.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            if (sent) {
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            } else TextButton(
                enabled = !sending && contact.trim().length >= 3 && message.isNotBlank(),
                onClick = {
                    sending = true
                    failed = false
                    val inquiry = AdInquiry(id, "home", name.trim(), contact.trim(), message.trim())
                    scope.launch {
                        // A false result keeps the form open with the error line and lets the user
                        // retry.
                        sent = model.sendAdInquiry(inquiry)
                        failed = !sent
                        sending = false
                    }
                },
            ) { Text(if (sending) "Отправляем…" else "Отправить") }
        },
        dismissButton = {
            if (!sent) TextButton(enabled = !sending, onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text(if (sent) "Заявка отправлена" else "Заявка на рекламу") },
        text = {
            if (sent) Text("Оператор ответит по контакту из заявки.")
            else Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This placement label matches the fixed "home" value put into the inquiry.
                Text("Место показа · Главная")
                // Input is cut rather than rejected. Pasting 100 characters into the name field
                // keeps the first 80.
                OutlinedTextField(name, { name = it.take(80) }, Modifier.fillMaxWidth(), enabled = !sending, label = { Text("Имя") }, singleLine = true)
                OutlinedTextField(contact, { contact = it.take(160) }, Modifier.fillMaxWidth(), enabled = !sending, label = { Text("Контакт") }, singleLine = true)
                OutlinedTextField(message, { message = it.take(1000) }, Modifier.fillMaxWidth(), enabled = !sending, label = { Text("Сообщение") }, minLines = 2)
                if (failed) Text("Не удалось отправить заявку. Попробуйте ещё раз.", color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
