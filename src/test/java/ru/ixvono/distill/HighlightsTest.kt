/*
 * Checks the release-highlights dialog that "Понятно" closes: it stays hidden on a first install,
 * shows once after an update, and stays hidden after it has been dismissed. Each start launches a
 * fresh MainActivity, skips the intro, runs its checks and closes the scenario.
 */
package ru.ixvono.distill

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The "Что нового" dialog of assets/release-notes.json at the start of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HighlightsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun start(check: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.skipIntro()
        check()
    }

    @Test fun highlightsShowOnceAfterAnUpdateButNotOnAFreshInstall() {
        start { compose.onNodeWithText("Понятно").assertDoesNotExist() }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Putting lastUpdateTime one minute after firstInstallTime makes the package look updated.
        // The third launch keeps that time, so its missing dialog shows that the dismissal was
        // remembered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { lastUpdateTime = firstInstallTime + 60_000 }
        start {
            compose.onNodeWithText("Версия 0.2.39").assertExists()
            compose.onNodeWithText("Разбавление и смешивание спиртов считаются прямо в приложении, без сети.").assertExists()
            compose.onNodeWithText("Понятно").performClick()
            compose.onNodeWithText("Понятно").assertDoesNotExist()
        }
        start { compose.onNodeWithText("Понятно").assertDoesNotExist() }
    }
}
