/*
 * Tests AppNews and ReleaseCheckService directly, with no activity, against a ShopStub whose feed
 * holds only old articles. The first test expects periodic job 222 to exist only with the
 * notification permission and while one of the update and article switches is on, and a started
 * job to post the release text. The second follows which articles checkArticles notifies and how
 * the unread count changes.
 */
package ru.ixvono.distill

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background release checks and article notifications of AppNews, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    // Every article of the feed is older than two days.
    private val stub = startStub { it.replace("\"age_hours\": 6}", "\"age_hours\": 60}") }
    @After fun stop() = stub.stop()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val scheduler = app.getSystemService(JobScheduler::class.java)!!
    private fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    private fun text(id: Int) = shadowOf(manager).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test fun releaseCheckJobRunsWhenAllowedAndFollowsTheSwitches() {
        val news = AppNews(app)
        val service = Robolectric.setupService(ReleaseCheckService::class.java)
        val params = JobParameters(null, null, 222, null, null, null, 0, false, false, false, null, null, null)
        news.scheduleReleaseChecks()
        assertNull(scheduler.getPendingJob(222))
        // Without the permission, onStartJob returns false, so no work continues, and the stub
        // must not have seen a release request.
        assertFalse(service.onStartJob(params))
        assertEquals(0, stub.hits("GET /app/release.php"))

        allowNotifications()
        news.scheduleReleaseChecks()
        // The job is expected to repeat every 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, scheduler.getPendingJob(222)?.intervalMillis)
        news.changeUpdates(false)
        assertNotNull(scheduler.getPendingJob(222))
        news.changeArticleAlerts(false)
        assertNull(scheduler.getPendingJob(222))
        news.changeUpdates(true)
        assertNotNull(scheduler.getPendingJob(222))

        // true means the work continues off the main thread; waitFor pumps the main looper until
        // jobFinished has been called. The job checks the release only, so articles.php stays
        // unrequested.
        assertTrue(service.onStartJob(params))
        waitFor { shadowOf(service).isJobFinished }
        assertEquals("Версия 0.2.40 Журнал расчётов сохраняет черновик браги. Каталог виски обновляется из магазина. Исправлена проверка обновлений.", text(220))
        assertEquals(0, stub.hits("GET /app/articles.php"))
    }

    @Test fun oldArticleOnFirstRunIsOnlySeenAndANewOneNotifiesOnce() = runBlocking {
        allowNotifications()
        val news = AppNews(app)
        // On the first run every article is 60 hours old. It is expected to be taken as already
        // seen: nothing is posted under 223 and nothing counts as unread.
        news.checkArticles()
        assertNull(text(223))
        assertEquals(0, news.unread)

        // An article published one minute ago (now in epoch seconds − 60) must be notified under
        // id 223 with its title as the text, and it raises unread to 1.
        stub.addArticle("novyj-zator", "Зерновой затор на солоде", "", System.currentTimeMillis() / 1000 - 60)
        news.checkArticles()
        assertEquals("Зерновой затор на солоде", text(223))
        assertEquals(1, news.unread)
        manager.cancelAll()
        // A fresh AppNews must not notify the same article again, so the seen state is expected to
        // outlive the instance.
        AppNews(app).checkArticles()
        assertNull(text(223))
    }
}
