/*
 * Exercises app news through MainActivity against a ShopStub server: the update check in settings
 * and its notification, the inbox behind the bell, the unread badge, the articles tab, and the
 * channel of the test notification. The stub is started when the test instance is built, before
 * the rule launches the activity, and stopped after each test. Posted notifications are read back
 * by id through Robolectric's NotificationManager shadow.
 */
package ru.ixvono.distill

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App news through MainActivity: settings, inbox, bell and articles tab, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * As a field initializer, startStub runs before the rule starts MainActivity. The servers are
     * therefore up, and the view-model factory static cleared, by the time the activity asks for
     * data.
     */
    private val stub = startStub()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun stop() = stub.stop()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val bell = hasContentDescription("Уведомления")

    private fun openSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.skipIntro()
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithText("Настройки приложения").performClick()
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Taps "Проверить обновление" once no check runs and waits until this one has ended with [message]. */
    private fun checkUpdate(message: String) {
        // assertIsEnabled throws while the button is disabled, that is while a check runs;
        // runCatching turns that into false.
        val idle = { runCatching { compose.onNodeWithText("Проверить обновление").assertIsEnabled() }.isSuccess }
        compose.waitUntil(10_000, idle)
        tap("Проверить обновление")
        // The helper waits for both the button to be idle and the message to show. This keeps it
        // from returning on a message left over from an earlier check while the new one is still
        // running.
        compose.waitUntil(10_000) { idle() && compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun notification(id: Int): Notification? = shadowOf(manager).getNotification(id)

    @Test fun settingsCheckReportsTheReleaseOnceAndTheInboxShowsItsNotes() {
        openSettings()
        checkUpdate("Доступна версия 0.2.40")
        assertEquals("Доступно обновление Дымок", notification(220)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        // With the notification cancelled, a second check of the same 0.2.40 must not post id 220
        // again, so each release is announced only once.
        manager.cancelAll()
        checkUpdate("Доступна версия 0.2.40")
        assertNull(notification(220))
        // While down is true, every stub request answers 503. The screen must report this as a
        // failed check.
        stub.down = true
        checkUpdate("Не удалось проверить обновления. Попробуйте позже.")
        compose.onNode(bell).performClick()
        compose.onNodeWithText("Версия 0.2.40").assertExists()
        compose.onNodeWithText("• Журнал расчётов сохраняет черновик браги.").assertExists()
        tap("Настройки")
        stub.down = false
        // The stub now serves 0.2.39 with no notes, which the test expects to match the installed
        // version.
        stub.setRelease("0.2.39", emptyList())
        checkUpdate("Установлена актуальная версия")
    }

    @Test fun articlesTabListsTheFeedAndReadingTheInboxClearsTheBadge() {
        compose.skipIntro()
        // The start's check finds the newer release and the unread recent article.
        compose.waitUntil(10_000) { compose.onAllNodes(bell and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(Tab.ARTICLES.label).performClick()
        compose.waitForText("Как разбавить самогон до нужной крепости")
        compose.onNodeWithText("Какой солод выбрать для виски").assertExists()
        compose.onNodeWithText("Кислотность браги: зачем мерить pH").assertExists()
        compose.onNode(bell).performClick()
        compose.onNodeWithText("Статья в блоге").assertExists()
        // After the inbox is opened, the bell must carry no Text at all: the badge is removed
        // rather than showing 0.
        compose.onNode(bell).assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
    }

    @Test fun testNotificationTakesTheChannelOfTheSoundSwitch() {
        openSettings()
        tap("Проверить уведомления и звук")
        // By default the test notification 221 goes to app_news. Once the sound switch is off, the
        // same id must arrive on app_news_silent.
        assertEquals("app_news", notification(221)?.channelId)
        // The switches in order: statistics, updates, articles, sound.
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()
        tap("Проверить уведомления и звук")
        assertEquals("app_news_silent", notification(221)?.channelId)
    }
}
