package ru.ixvono.distill

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun InstalledHighlights(news: AppNews) {
    AlertDialog(
        onDismissRequest = news::dismissInstalledHighlights,
        confirmButton = { Button(news::dismissInstalledHighlights) { Text("Понятно") } },
        title = { Text("Что нового") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This version text is repeated in the settings and inbox cards and must be
                // changed together with them.
                Text("Версия 0.2.39", style = MaterialTheme.typography.labelLarge)
                news.installedNotes.forEach { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text("•", color = Pine); Text(it, Modifier.weight(1f)) } }
            }
        }
    )
}
@Composable
fun AppSettings(news: AppNews, onCheck: () -> Unit) {
    val c = LocalContext.current
    var needsSettings by remember { mutableStateOf(false) }
    var testAfterGrant by remember { mutableStateOf(false) }
    // Called with whether the permission was granted. A denial shows the settings hint. Release
    // checks are rescheduled either way. The test or check runs only on a grant.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        needsSettings = !it
        news.scheduleReleaseChecks()
        if (it && testAfterGrant) news.test()
        if (it && (news.updates || news.articleAlerts)) onCheck()
        // Reset after every result, so a later grant started from a switch does not also send a
        // test notification.
        testAfterGrant = false
    }
    var usageEnabled by remember { mutableStateOf(CalculatorUsage.enabled(c)) }
    Heading("Настройки", "Уведомления приложения")
    InfoCard("Статистика использования", "При согласии отправляем только названия открытых калькуляторов и число открытий.") {
        NewsSwitch("Делиться статистикой", usageEnabled) { usageEnabled = it; CalculatorUsage.setEnabled(c, it) }
    }
    InfoCard("Уведомления", "При включённых уведомлениях приложение проверяет обновления и в фоне.") {
        NewsSwitch("Обновления приложения", news.updates) {
            news.changeUpdates(it)
            // The permission flow runs only when a switch is turned on. Turning it off leaves the
            // permission untouched.
            if (it) allowNotifications(c, news, onCheck, permission, { needsSettings = it }, { testAfterGrant = it }, false)
        }
        NewsSwitch("Новые статьи", news.articleAlerts) { news.changeArticleAlerts(it); if (it) allowNotifications(c, news, onCheck, permission, { needsSettings = it }, { testAfterGrant = it }, false) }
        NewsSwitch("Звук", news.sound, news::changeSound)
        Button({ allowNotifications(c, news, onCheck, permission, { needsSettings = it }, { testAfterGrant = it }, true) }) { Text("Проверить уведомления и звук") }
        if (needsSettings) Text("Разрешите уведомления в настройках Android.")
    }
    InfoCard("Версия приложения", "0.2.39") {
        // Disabled while a check runs, so checks do not overlap.
        TextButton(onCheck, enabled = !news.checking) { Text("Проверить обновление") }
        news.checkMessage?.let { Text(it) }
    }
    if (news.installedNotes.isNotEmpty()) {
        InfoCard("Что нового", "Версия 0.2.39") {
            news.installedNotes.forEach { Text("• $it") }
        }
    }
}
// With notifications allowed runs the test or the check; otherwise asks for the permission or points to system settings.
private fun allowNotifications(c: android.content.Context, news: AppNews, onCheck: () -> Unit, permission: androidx.activity.result.ActivityResultLauncher<String>, denied: (Boolean) -> Unit, afterGrant: (Boolean) -> Unit, test: Boolean) {
    // When PushDevice.permission is false, a request is made only on API 33+ while
    // POST_NOTIFICATIONS is still ungranted. On older Android, or when it is already granted, a
    // request cannot help, so the settings hint is shown instead.
    if (PushDevice.permission(c)) {
        denied(false)
        if (test) news.test() else onCheck()
    } else if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // Stored before launching so the result callback knows whether the test button started the
        // request.
        afterGrant(test)
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else denied(true)
}
@Composable
private fun NewsSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier
            .weight(1f)
            .padding(end = 8.dp))
        Switch(checked, onChange)
    }
}

@Composable
fun AppInbox(news: AppNews, openArticle: (String) -> Unit, onSettings: () -> Unit) {
    val link = LocalUriHandler.current
    Heading("Уведомления", "Новости приложения")
    news.latestArticle?.let { article -> InfoCard("Статья в блоге", article.title) { Button({ openArticle(article.slug) }) { Text("Открыть") } } }
    news.release?.let { version -> InfoCard("Доступно обновление", "Версия $version") {
        if (news.releaseNotes.isNotEmpty()) Text("Что нового", style = MaterialTheme.typography.titleSmall)
        news.releaseNotes.forEach { Text("• $it") }
        Button({ link.openUri("https://downloads.example/app/download.php?v=$version") }) { Text("Скачать") }
    } }
    if (news.testReceived) InfoCard("Проверка уведомлений", "Уведомление доставлено на этот телефон.")
    if (news.installedNotes.isNotEmpty()) InfoCard("Что нового", "Установлена версия 0.2.39") { news.installedNotes.forEach { Text("• $it") } }
    else if (news.release == null && !news.testReceived && news.latestArticle == null)
        InfoCard("Пока нет уведомлений", "Здесь появятся новости приложения.")
    TextButton(onSettings) { Text("Настройки") }
}
const val OPEN_NEWS = "ru.ixvono.distill.OPEN_NEWS"
/**
 * Separate IDs keep update, test and article notifications from replacing each other.
 */
private const val UPDATE_NOTIFICATION = 220
private const val TEST_NOTIFICATION = 221
private const val ARTICLE_NOTIFICATION = 223
fun Context.installedAsUpdate(): Boolean = try {
    val value = packageManager.getPackageInfo(packageName, 0)
    // A fresh install has equal install and update times, so this is true only after an update
    // over an existing install. A missing package info counts as false.
    value.lastUpdateTime > value.firstInstallTime
} catch (_: PackageManager.NameNotFoundException) { false }
// At most five non-empty notes, each trimmed and cut to 240 characters.
private fun JSONObject.notes(): List<String> = optJSONArray("notes")?.let { array ->
    (0 until minOf(array.length(), 5)).mapNotNull { array.opt(it) as? String }.map { it.trim().take(240) }.filter { it.isNotEmpty() }
} ?: emptyList()
