/*
 * Keeps the app's news (an available release, the newest blog article and a test notification) in
 * Compose state backed by the "app_news" preferences, and posts system notifications for them.
 * refresh runs the release check and then the article check. Each check updates state first and
 * then decides, from stored markers, whether a notification is still owed. unread adds one for
 * each of the three sources not yet seen, and readNews marks all three seen. The composables below
 * read this state and change it only through AppNews methods, which also persist the change.
 * allowNotifications requests or checks the notification permission before a test or check runs.
 */
package ru.ixvono.distill

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Every setter below is private, so changes go through methods that also write the preferences.
 */
class AppNews(context: Context) {
    /**
     * Holds the application context, so keeping this object does not hold on to an activity.
     */
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("app_news", Context.MODE_PRIVATE)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * Read once from assets. It is used only when its version matches the installed VERSION_NAME.
     * A missing file or bad JSON gives null.
     */
    private val installedManifest by lazy {
        try {
            val manifest = app.assets.open("release-notes.json").bufferedReader().use { JSONObject(it.readText()) }
            manifest.takeIf { it.optString("version") == BuildConfig.VERSION_NAME }
        } catch (e: IOException) { null } catch (e: JSONException) { null }
    }
    /**
     * Empty when there is no matching manifest.
     */
    val installedNotes by lazy { installedManifest?.let(JSONObject::notes).orEmpty() }
    /**
     * True only when all four hold. For example, a stored dismissed version of 12 with
     * VERSION_CODE 13, showOnStartup true, some notes and an update install shows the dialog.
     */
    var showInstalledHighlights by mutableStateOf(
        preferences.getInt("dismissed_highlights_version", 0) < BuildConfig.VERSION_CODE &&
            installedManifest?.optBoolean("showOnStartup") == true &&
            installedNotes.isNotEmpty() &&
            app.installedAsUpdate()
    )
        private set
    var updates by mutableStateOf(preferences.getBoolean("updates", true))
        private set
    var articleAlerts by mutableStateOf(preferences.getBoolean("article_alerts", true))
        private set
    /**
     * Null until checkArticles finds an article. It is not persisted, so it starts empty on each
     * launch.
     */
    var latestArticle by mutableStateOf<PublishedArticle?>(null)
        private set
    /**
     * The key of the article last marked read. It is compared with latestArticle for the unread
     * count.
     */
    private var seenArticle by mutableStateOf(preferences.getString("seen_article", null))
    var sound by mutableStateOf(preferences.getBoolean("sound", true))
        private set
    /**
     * Non-null only while the last successful check found a newer version.
     */
    var release by mutableStateOf<String?>(null)
        private set
    var releaseNotes by mutableStateOf(listOf<String>())
        private set
    var seenRelease by mutableStateOf(preferences.getString("seen_release", null))
        private set
    /**
     * Persisted, so the test card stays in the inbox after a restart.
     */
    var testReceived by mutableStateOf(preferences.getBoolean("test_received", false))
        private set
    var testUnread by mutableStateOf(preferences.getBoolean("test_unread", false))
        private set
    /**
     * Guards checkRelease against overlapping runs and disables the manual check button.
     */
    var checking by mutableStateOf(false)
        private set
    /**
     * Set only by manual checks, so background checks never show text.
     */
    var checkMessage by mutableStateOf<String?>(null)
        private set
    fun dismissInstalledHighlights() {
        // Stores the current version code, so the dialog returns only after a higher one is
        // installed.
        preferences.edit().putInt("dismissed_highlights_version", BuildConfig.VERSION_CODE).apply()
        showInstalledHighlights = false
    }

    /**
     * Ranges from 0 to 3. For example, release "2.1.0" with seenRelease "2.0.0", no unread test
     * and a seen article gives 1.
     */
    val unread get() = (if (release != null && release != seenRelease) 1 else 0) +
        (if (testUnread) 1 else 0) +
        (if (latestArticle?.key?.let { it != seenArticle } == true) 1 else 0)

    /**
     * Turning updates off also removes an update notification already posted. Background checks
     * are rescheduled either way.
     */
    fun changeUpdates(value: Boolean) { updates = value; preferences.edit().putBoolean("updates", value).apply(); if (!value) notifications.cancel(UPDATE_NOTIFICATION); scheduleReleaseChecks() }
    /**
     * Background checks are wanted only when at least one kind of alert is on and notifications
     * are allowed.
     */
    fun scheduleReleaseChecks() = ReleaseCheckService.schedule(app, (updates || articleAlerts) && PushDevice.permission(app))
    /**
     * Same pattern as changeUpdates, for article alerts.
     */
    fun changeArticleAlerts(value: Boolean) { articleAlerts = value; preferences.edit().putBoolean("article_alerts", value).apply(); if (!value) notifications.cancel(ARTICLE_NOTIFICATION); scheduleReleaseChecks() }
    fun shouldAskForUpdatePermission(): Boolean {
        // True only the first time: updates on, Android 13+, the "updates" key never written by
        // the switch, no earlier request, and permission not yet granted.
        val needsPermission = updates && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !preferences.contains("updates") && !preferences.getBoolean("asked_update_permission", false) &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        // Recorded before returning, so the next call returns false.
        if (needsPermission) preferences.edit().putBoolean("asked_update_permission", true).apply()
        return needsPermission
    }
    /**
     * Takes effect from the next posted notification.
     */
    fun changeSound(value: Boolean) { sound = value; preferences.edit().putBoolean("sound", value).apply() }
    /**
     * Marks the release, test and article as seen in both state and preferences, which brings
     * unread to 0.
     */
    fun readNews() { release?.let { seenRelease = it; preferences.edit().putString("seen_release", it).apply() }; testUnread = false; preferences.edit().putBoolean("test_unread", false).apply(); latestArticle?.let { seenArticle = it.key; preferences.edit().putString("seen_article", it.key).apply() } }

    fun test() {
        // Without permission nothing is recorded or posted.
        if (!PushDevice.permission(app)) return
        testReceived = true; testUnread = true
        preferences.edit().putBoolean("test_received", true).putBoolean("test_unread", true).apply()
        post(TEST_NOTIFICATION, "Проверка уведомлений", "Дымок. Уведомление доставлено на этот телефон.")
    }

    suspend fun checkRelease(manual: Boolean = false) {
        // A call made while another check runs returns at once.
        if (checking) return
        checking = true; checkMessage = null
        try {
            // found is null when the fetched version is not newer, so an older or equal version
            // clears release.
            val found = withContext(Dispatchers.IO) { fetchRelease() }.takeIf { newerVersion(it.version, BuildConfig.VERSION_NAME) }
            release = found?.version; releaseNotes = found?.notes.orEmpty()
            // Only manual checks report the result.
            if (manual) checkMessage = if (release == null) "Установлена актуальная версия" else "Доступна версия $release"
            release?.let { version ->
                if (preferences.getBoolean("updates", true) && PushDevice.permission(app) && preferences.getString("notified", null) != version) {
                    val details = releaseNotes.joinToString("\n")
                    // Empty notes give the short text. Otherwise the notes follow the version, one
                    // per line.
                    post(UPDATE_NOTIFICATION, "Доступно обновление Дымок", if (details.isEmpty()) "Версия $version готова к загрузке." else "Версия $version\n$details")
                    preferences.edit().putString("notified", version).apply()
                }
            }
        } catch (e: IOException) {
            // Automatic checks fail silently. release keeps its previous value because it is
            // assigned only after a successful fetch.
            if (manual) checkMessage = "Не удалось проверить обновления. Попробуйте позже."
        } catch (e: JSONException) {
            if (manual) checkMessage = "Не удалось прочитать данные об обновлении."
        } finally { checking = false }
    }

    suspend fun checkArticles() {
        // The first article with a positive publishedAt is the newest. A null list returns without
        // touching state.
        val newest = PublishedArticles.list()?.firstOrNull { it.publishedAt > 0L } ?: return
        latestArticle = newest
        val notified = preferences.getLong("article_notified_at", 0L)
        // publishedAt is in seconds, so this means published within the last two days.
        val recentPublication = newest.publishedAt >= System.currentTimeMillis() / 1000 - 2 * 24 * 60 * 60
        // On first run an old article is only marked as seen, without a notification
        if (notified == 0L && !recentPublication) {
            // Marks the article seen, so it does not count as unread.
            seenArticle = newest.key
            // Stores the markers, so later checks treat this article as already handled.
            preferences.edit().putLong("article_notified_at", newest.publishedAt).putString("article_notified_key", newest.key).putString("seen_article", newest.key).apply()
            return
        }
        // No notification when the article is older than the last one notified, already notified,
        // alerts are off or permission is missing.
        if (newest.publishedAt < notified ||
            preferences.getString("article_notified_key", null) == newest.key ||
            !preferences.getBoolean("article_alerts", true) ||
            !PushDevice.permission(app)) return
        post(ARTICLE_NOTIFICATION, "Новая статья Дымка", newest.title)
        // Recorded after posting, so the same article is not announced twice.
        preferences.edit().putLong("article_notified_at", newest.publishedAt).putString("article_notified_key", newest.key).apply()
    }

    /**
     * The article check runs after the release check finishes, whatever that check's result.
     */
    suspend fun refresh(manual: Boolean = false) { checkRelease(manual); checkArticles() }

    private fun fetchRelease(): AvailableRelease {
        // Cast to HttpsURLConnection, so a non-HTTPS URL would fail here.
        val connection = (URL("https://updates.example/app/release.php?notes=1")
            .openConnection() as HttpsURLConnection).apply {
            // Redirects are not followed, so a redirect fails the 200 check below. Both timeouts
            // are 4 seconds.
            instanceFollowRedirects = false; connectTimeout = 4000; readTimeout = 4000
        }
        try {
            // Any status other than 200 becomes an IOException, which callers handle as a network
            // failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Release endpoint unavailable")
            val limit = 8192
            val raw = connection.inputStream.use { input ->
                // One byte past the limit shows that the response is too large
                val buffer = ByteArray(limit + 1)
                var used = 0
                // Reads until end of stream or until the buffer is full. used stops at limit + 1
                // at most.
                while (used <= limit) {
                    val read = input.read(buffer, used, buffer.size - used)
                    if (read < 0) break
                    used += read
                }
                // Reaching limit + 1 bytes means the body is over 8192 bytes and is rejected.
                if (used > limit) throw IOException("Release response too large")
                buffer.copyOf(used).toString(Charsets.UTF_8)
            }
            val json = JSONObject(raw)
            val version = json.getString("version")
            // The version must be three dot-separated numbers of 1 to 4 digits each. Anything else
            // is rejected like a network failure.
            if (!version.matches(Regex("\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}"))) throw IOException("Invalid version")
            return AvailableRelease(version, json.notes())
        } finally { connection.disconnect() }
    }

    /**
     * Compares numerically part by part, and the first differing part decides. For example, 1.10.0
     * against 1.9.5 gives 10 > 9, so true. Equal versions give false.
     */
    private fun newerVersion(candidate: String, installed: String): Boolean {
        val installedParts = installed.split('.').map(String::toInt)
        candidate.split('.').forEachIndexed { index, part ->
            val value = part.toInt()
            val installedValue = installedParts[index]
            if (value != installedValue) return value > installedValue
        }
        return false
    }

    private fun post(id: Int, title: String, body: String) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O+ sound and importance belong to the channel, and re-creating an
            // existing channel does not change its importance. So sound on and off use separate
            // channel ids.
            val channelId = if (sound) "app_news" else "app_news_silent"
            val channelName = if (sound) "Новости приложения" else "Новости приложения без звука"
            val importance = if (sound) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, channelName, importance)
            notifications.createNotificationChannel(channel)
            Notification.Builder(app, channelId)
        } else @Suppress("DEPRECATION") Notification.Builder(app).setDefaults(if (sound) Notification.DEFAULT_SOUND else 0).setPriority(if (sound) Notification.PRIORITY_HIGH else Notification.PRIORITY_LOW)
        // CLEAR_TOP with SINGLE_TOP brings back an existing activity instead of stacking a new
        // one. The action is OPEN_NEWS.
        val intent = Intent(app, MainActivity::class.java).setAction(OPEN_NEWS).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with the same intent, so all three notifications share one PendingIntent.
        val pending = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // The collapsed text is put on one line, and the expanded style shows the full body.
        // Tapping opens the app and removes the notification.
        notifications.notify(id, builder.setSmallIcon(R.drawable.ic_mangal).setContentTitle(title).setContentText(body.replace('\n', ' ')).setStyle(Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true).build())
    }
}


@Composable
fun InstalledHighlights(news: AppNews) {
    // Both the button and any dismiss store the dismissal, so the dialog does not return for this
    // version.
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
                // Shows the installed version above its notes.
                Text("Версия ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.labelLarge)
                // The weight lets long notes wrap beside the bullet.
                news.installedNotes.forEach { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text("•", color = pine); Text(it, Modifier.weight(1f)) } }
            }
        }
    )
}
@Composable
fun AppSettings(news: AppNews, onCheck: () -> Unit) {
    val context = LocalContext.current
    // Shown after a denial, or when a request cannot help.
    var needsSettings by remember { mutableStateOf(false) }
    // True only while a request started by the test button is pending.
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
    // A local copy, so the switch updates at once. The stored setting is written alongside it.
    var usageEnabled by remember { mutableStateOf(CalculatorUsage.enabled(context)) }
    Heading("Настройки", "Уведомления приложения")
    InfoCard("Статистика использования", "При согласии отправляем только названия открытых калькуляторов и число открытий.") {
        NewsSwitch("Делиться статистикой", usageEnabled) { usageEnabled = it; CalculatorUsage.setEnabled(context, it) }
    }
    InfoCard("Уведомления", "При включённых уведомлениях приложение проверяет обновления и в фоне.") {
        NewsSwitch("Обновления приложения", news.updates) {
            news.changeUpdates(it)
            // The permission flow runs only when a switch is turned on. Turning it off leaves the
            // permission untouched.
            if (it) allowNotifications(context, news, onCheck, permission, { needsSettings = it }, { testAfterGrant = it }, false)
        }
        NewsSwitch("Новые статьи", news.articleAlerts) { news.changeArticleAlerts(it); if (it) allowNotifications(context, news, onCheck, permission, { needsSettings = it }, { testAfterGrant = it }, false) }
        // Only saves the choice. It applies to notifications posted later.
        NewsSwitch("Звук", news.sound, news::changeSound)
        // Asks for permission if needed, then sends the test notification.
        Button({ allowNotifications(context, news, onCheck, permission, { needsSettings = it }, { testAfterGrant = it }, true) }) { Text("Проверить уведомления и звук") }
        if (needsSettings) Text("Разрешите уведомления в настройках Android.")
    }
    InfoCard("Версия приложения", BuildConfig.VERSION_NAME) {
        // Disabled while a check runs, so checks do not overlap.
        TextButton(onCheck, enabled = !news.checking) { Text("Проверить обновление") }
        // Shows the last manual check's result until the next check clears it.
        news.checkMessage?.let { Text(it) }
    }
    // Shown only when the bundled notes match this version.
    if (news.installedNotes.isNotEmpty()) {
        InfoCard("Что нового", "Версия ${BuildConfig.VERSION_NAME}") {
            news.installedNotes.forEach { Text("• $it") }
        }
    }
}
// With notifications allowed runs the test or the check; otherwise asks for the permission or points to system settings.
private fun allowNotifications(context: Context, news: AppNews, onCheck: () -> Unit, permission: ActivityResultLauncher<String>, denied: (Boolean) -> Unit, afterGrant: (Boolean) -> Unit, test: Boolean) {
    // When PushDevice.permission is false, a request is made only on API 33+ while
    // POST_NOTIFICATIONS is still ungranted. On older Android, or when it is already granted, a
    // request cannot help, so the settings hint is shown instead.
    if (PushDevice.permission(context)) {
        // Clears any earlier settings hint.
        denied(false)
        if (test) news.test() else onCheck()
    } else if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        // Stored before launching so the result callback knows whether the test button started the
        // request.
        afterGrant(test)
        // The answer arrives in the launcher callback in AppSettings.
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else denied(true)
}
@Composable
private fun NewsSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The weight pushes the switch to the row's end and lets long labels wrap.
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
    // Opens the article by its slug.
    news.latestArticle?.let { article -> InfoCard("Статья в блоге", article.title) { Button({ openArticle(article.slug) }) { Text("Открыть") } } }
    // Shown only while a newer release is known. The button opens the download page for that
    // version.
    news.release?.let { version -> InfoCard("Доступно обновление", "Версия $version") {
        if (news.releaseNotes.isNotEmpty()) Text("Что нового", style = MaterialTheme.typography.titleSmall)
        news.releaseNotes.forEach { Text("• $it") }
        Button({ link.openUri("https://downloads.example/app/download.php?v=$version") }) { Text("Скачать") }
    } }
    // Appears once a test was sent and stays afterwards.
    if (news.testReceived) InfoCard("Проверка уведомлений", "Уведомление доставлено на этот телефон.")
    // The placeholder appears only without installed notes, a release, a test or an article.
    if (news.installedNotes.isNotEmpty()) InfoCard("Что нового", "Установлена версия ${BuildConfig.VERSION_NAME}") { news.installedNotes.forEach { Text("• $it") } }
    else if (news.release == null && !news.testReceived && news.latestArticle == null)
        InfoCard("Пока нет уведомлений", "Здесь появятся новости приложения.")
    // The caller's onSettings records the inbox as the return screen for settings.
    TextButton(onSettings) { Text("Настройки") }
}
/**
 * The action set on every notification's intent.
 */
const val OPEN_NEWS = "ru.ixvono.distill.OPEN_NEWS"
/**
 * Separate IDs keep update, test and article notifications from replacing each other.
 */
private const val UPDATE_NOTIFICATION = 220
private const val TEST_NOTIFICATION = 221
private const val ARTICLE_NOTIFICATION = 223
fun Context.installedAsUpdate(): Boolean = try {
    // Flags 0 fetch only the basic package info, which includes both timestamps.
    val value = packageManager.getPackageInfo(packageName, 0)
    // A fresh install has equal install and update times, so this is true only after an update
    // over an existing install. A missing package info counts as false.
    value.lastUpdateTime > value.firstInstallTime
} catch (_: PackageManager.NameNotFoundException) { false }
// At most five non-empty notes, each trimmed and cut to 240 characters.
private fun JSONObject.notes(): List<String> = optJSONArray("notes")?.let { array ->
    (0 until minOf(array.length(), 5)).mapNotNull { array.opt(it) as? String }.map { it.trim().take(240) }.filter { it.isNotEmpty() }
} ?: emptyList()
