package ru.ixvono.distill

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private val stub = startStub()
    @After fun stop() = stub.stop()

    @Test fun manualCheckFindsNewerRelease() = runBlocking {
        val news = AppNews(ApplicationProvider.getApplicationContext())
        news.refresh(manual = true)
        assertEquals("Доступна версия 0.2.40", news.checkMessage)
    }
}
