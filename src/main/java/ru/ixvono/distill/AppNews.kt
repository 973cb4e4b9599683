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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class AppNews(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("app_news", Context.MODE_PRIVATE)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val installedManifest by lazy {
        try {
            val manifest = app.assets.open("release-notes.json").bufferedReader().use { JSONObject(it.readText()) }
            manifest.takeIf { it.optString("version") == "0.2.39" }
        } catch (e: IOException) { null } catch (e: JSONException) { null }
    }
    val installedNotes by lazy { installedManifest?.let(JSONObject::notes).orEmpty() }
    var showInstalledHighlights by mutableStateOf(
        preferences.getInt("dismissed_highlights_version", 0) < 41 &&
            installedManifest?.optBoolean("showOnStartup") == true &&
            installedNotes.isNotEmpty() &&
            installedAsUpdate(app)
    )
        private set
    var updates by mutableStateOf(preferences.getBoolean("updates", true))
        private set
    var articleAlerts by mutableStateOf(preferences.getBoolean("article_alerts", true))
        private set
    var latestArticle by mutableStateOf<PublishedArticle?>(null)
        private set
    private var seenArticle by mutableStateOf(preferences.getString("seen_article", null))
    var sound by mutableStateOf(preferences.getBoolean("sound", true))
        private set
    var release by mutableStateOf<String?>(null)
        private set
    var releaseNotes by mutableStateOf(listOf<String>())
        private set
    var seenRelease by mutableStateOf(preferences.getString("seen_release", null))
        private set
    var testReceived by mutableStateOf(preferences.getBoolean("test_received", false))
        private set
    var testUnread by mutableStateOf(preferences.getBoolean("test_unread", false))
        private set
    var checking by mutableStateOf(false)
        private set
    var checkMessage by mutableStateOf<String?>(null)
        private set
    fun dismissInstalledHighlights() {
        preferences.edit().putInt("dismissed_highlights_version", 41).apply()
        showInstalledHighlights = false
    }

    val unread get() = (if (release != null && release != seenRelease) 1 else 0) +
        (if (testUnread) 1 else 0) +
        (if (latestArticle?.key?.let { it != seenArticle } == true) 1 else 0)

    fun changeUpdates(value: Boolean) { updates = value; preferences.edit().putBoolean("updates", value).apply(); if (!value) notifications.cancel(220); scheduleReleaseChecks() }
    fun scheduleReleaseChecks() = ReleaseCheckService.schedule(app, (updates || articleAlerts) && PushDevice.permission(app))
    fun changeArticleAlerts(value: Boolean) { articleAlerts = value; preferences.edit().putBoolean("article_alerts", value).apply(); if (!value) notifications.cancel(223); scheduleReleaseChecks() }
    fun shouldAskForUpdatePermission(): Boolean {
        val needsPermission = updates && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !preferences.contains("updates") && !preferences.getBoolean("asked_update_permission", false) &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) preferences.edit().putBoolean("asked_update_permission", true).apply()
        return needsPermission
    }
    fun changeSound(value: Boolean) { sound = value; preferences.edit().putBoolean("sound", value).apply() }
    fun readNews() { release?.let { seenRelease = it; preferences.edit().putString("seen_release", it).apply() }; testUnread = false; preferences.edit().putBoolean("test_unread", false).apply(); latestArticle?.let { seenArticle = it.key; preferences.edit().putString("seen_article", it.key).apply() } }

    fun test() {
        if (!PushDevice.permission(app)) return
        testReceived = true; testUnread = true
        preferences.edit().putBoolean("test_received", true).putBoolean("test_unread", true).apply()
        post(221, "Проверка уведомлений", "Дымок. Уведомление доставлено на этот телефон.")
    }

    suspend fun checkRelease(manual: Boolean = false) {
        if (checking) return
        checking = true; checkMessage = null
        try {
            val found = withContext(Dispatchers.IO) { fetchRelease() }.takeIf { newerVersion(it.version, "0.2.39") }
            release = found?.version; releaseNotes = found?.notes.orEmpty()
            if (manual) checkMessage = if (release == null) "Установлена актуальная версия" else "Доступна версия $release"
            release?.let { version ->
                if (preferences.getBoolean("updates", true) && PushDevice.permission(app) && preferences.getString("notified", null) != version) {
                    val details = releaseNotes.joinToString("\n") { "$it" }
                    post(220, "Доступно обновление Дымок", if (details.isEmpty()) "Версия $version готова к загрузке." else "Версия $version\n$details")
                    preferences.edit().putString("notified", version).apply()
                }
            }
        } catch (e: IOException) {
            if (manual) checkMessage = "Не удалось проверить обновления. Попробуйте позже."
        } catch (e: JSONException) {
            if (manual) checkMessage = "Не удалось прочитать данные об обновлении."
        } finally { checking = false }
    }

    suspend fun checkArticles() {
        val newest = PublishedArticles.list()?.firstOrNull { it.publishedAt > 0L } ?: return
        latestArticle = newest
        val notified = preferences.getLong("article_notified_at", 0L)
        val recentPublication = newest.publishedAt >= System.currentTimeMillis() / 1000 - 2 * 24 * 60 * 60
        // On first run an old article is only marked as seen, without a notification
        if (notified == 0L && !recentPublication) {
            seenArticle = newest.key
            preferences.edit().putLong("article_notified_at", newest.publishedAt).putString("article_notified_key", newest.key).putString("seen_article", newest.key).apply()
            return
        }
        if (newest.publishedAt < notified ||
            preferences.getString("article_notified_key", null) == newest.key ||
            !preferences.getBoolean("article_alerts", true) ||
            !PushDevice.permission(app)) return
        post(223, "Новая статья Дымка", newest.title)
        preferences.edit().putLong("article_notified_at", newest.publishedAt).putString("article_notified_key", newest.key).apply()
    }

    suspend fun refresh(manual: Boolean = false) { checkRelease(manual); checkArticles() }

    private fun fetchRelease(): AvailableRelease {
        val connection = (URL("https://updates.example/app/release.php?notes=1")
            .openConnection() as HttpsURLConnection).apply {
            instanceFollowRedirects = false; connectTimeout = 4000; readTimeout = 4000
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Release endpoint unavailable")
            val limit = 8192
            val raw = connection.inputStream.use { input ->
                // One byte past the limit shows that the response is too large
                val buffer = ByteArray(limit + 1)
                var used = 0
                while (used <= limit) {
                    val read = input.read(buffer, used, buffer.size - used)
                    if (read < 0) break
                    used += read
                }
                if (used > limit) throw IOException("Release response too large")
                buffer.copyOf(used).toString(Charsets.UTF_8)
            }
            val json = JSONObject(raw)
            val version = json.getString("version")
            if (!version.matches(Regex(""))) throw IOException("Invalid version")
            return AvailableRelease(version, json.notes())
        } finally { connection.disconnect() }
    }

    private fun newerVersion(candidate: String, installed: String): Boolean {
        val installedParts = installed.split(*charArrayOf()).map(String::toInt)
        candidate.split(*charArrayOf()).forEachIndexed { index, part ->
            val value = part.toInt()
            val installedValue = installedParts[index]
            if (value != installedValue) return value > installedValue
        }
        return false
    }

    private fun post(id: Int, title: String, body: String) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = if (sound) "app_news" else "app_news_silent"
            val channelName = if (sound) "Новости приложения" else "Новости приложения без звука"
            val importance = if (sound) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, channelName, importance)
            notifications.createNotificationChannel(channel)
            Notification.Builder(app, channelId)
        } else @Suppress("DEPRECATION") Notification.Builder(app).setDefaults(if (sound) Notification.DEFAULT_SOUND else 0).setPriority(if (sound) Notification.PRIORITY_HIGH else Notification.PRIORITY_LOW)
        val intent = Intent(app, MainActivity::class.java).setAction("ru.ixvono.distill.OPEN_NEWS").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        notifications.notify(id, builder.setSmallIcon(R.drawable.ic_mangal).setContentTitle(title).setContentText(body.replace('\n', ' ')).setStyle(Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true).build())
    }
}

data class AvailableRelease(val version: String, val notes: List<String>)

private fun JSONObject.notes() = optJSONArray("changes")?.let { array ->
    List(array.length()) { array.optString(it).trim() }.filter(String::isNotEmpty)
}.orEmpty()
