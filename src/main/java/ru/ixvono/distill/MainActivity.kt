/*
 * Hosts the Compose UI: it applies a saved colour palette as the theme and forwards
 * notification-permission and update-check actions to AppNews. It can lay an intro animation and a
 * highlights screen over the main app. The fields showIntro, introSequence, systemSplashDismissed
 * and inboxRequest are Compose state, so when lifecycle callbacks change them the content
 * recomposes. onCreate decides whether the intro plays, and onRestart replays it. Each onStart
 * schedules release checks and refreshes the news.
 */
package ru.ixvono.distill

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * While true, the main app is disabled and hidden from accessibility, and the light status and
     * navigation bar appearance is switched off.
     */
    private var showIntro by mutableStateOf(false)
    /**
     * Used as the key around StillIntro, so incrementing it throws away the old intro's state and
     * starts it over.
     */
    private var introSequence by mutableIntStateOf(0)
    /**
     * Defaults to true so a replayed intro can start at once; only onCreate sets it false, until
     * the splash exit listener fires.
     */
    private var systemSplashDismissed by mutableStateOf(true)
    private lateinit var news: AppNews
    // A notification-tap counter: bumping it opens the inbox. A counter (not a boolean) so tapping
    // twice in a row still navigates twice.
    private var inboxRequest by mutableIntStateOf(0)

    /**
     * ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices are assumed to
     * have animations on. Newer ones follow the system setting, so an animator scale of 0 skips
     * the intro.
     */
    private fun animationsEnabled(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        news = AppNews(this)
        // A recreated activity (saved state present) still carries its launching intent, so this
        // check keeps it from opening the inbox a second time.
        if (savedInstanceState == null && intent?.action == OPEN_NEWS) inboxRequest++
        enableEdgeToEdge()
        // Only a fresh start (no saved instance) plays the intro animation.
        showIntro = savedInstanceState == null && animationsEnabled()
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        if (showIntro) {
            systemSplashDismissed = false
            // Remove the system splash on its exit and let the intro know it may start.
            splash.setOnExitAnimationListener { splashView ->
                splashView.remove()
                systemSplashDismissed = true
            }
        }
        setContent {
            val prefs = remember { getSharedPreferences("app_appearance", MODE_PRIVATE) }
            val currentPalette = remember {
                // A missing or unknown stored id falls back to the first palette; appPalettes must
                // not be empty, or first() throws.
                mutableStateOf(appPalettes.firstOrNull { it.id == prefs.getString("palette", null) } ?: appPalettes.first())
            }
            // Recomputed on each recomposition, so the highlights can appear as soon as showIntro
            // turns false.
            val showInstalledHighlights = !showIntro && news.showInstalledHighlights
            // The result callback schedules release checks whether or not permission was granted.
            val notificationPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted ->
                news.scheduleReleaseChecks()
                // Catch up right away once notifications are allowed.
                if (granted) lifecycleScope.launch { news.refresh() }
            }
            // Runs after every successful composition, so the bar icon style follows both palette
            // changes and the end of the intro.
            SideEffect {
                insets.isAppearanceLightStatusBars = !showIntro && !currentPalette.value.dark
                insets.isAppearanceLightNavigationBars = !showIntro && !currentPalette.value.dark
            }
            CompositionLocalProvider(LocalAppPalette provides currentPalette.value) {
            MaterialTheme(colorScheme = currentPalette.value.scheme) {
                Box(Modifier.fillMaxSize()) {
                // The app stays composed under the intro, but its semantics are cleared so screen
                // readers do not reach it behind the overlay.
                Box(if (showIntro) Modifier.clearAndSetSemantics {} else Modifier) {
                    // The model is scoped to the activity, so it survives configuration changes.
                    val model: MainModel = viewModel()
                    MangalApp(
                        model,
                        enabled = !showIntro && !showInstalledHighlights,
                        news = news,
                        openInbox = inboxRequest,
                        onSetPalette = { palette ->
                            currentPalette.value = palette
                            prefs.edit().putString("palette", palette.id).apply()
                        },
                        onNotificationPermission = {
                            if (news.shouldAskForUpdatePermission()) {
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        },
                        onCheckUpdates = {
                            // User-initiated check: force a refresh.
                            lifecycleScope.launch { news.refresh(manual = true) }
                        },
                    )
                }
                    if (showIntro) {
                        // Back during the intro dismisses it instead of leaving the activity.
                        BackHandler { showIntro = false }
                        key(introSequence) {
                            // On a fresh start, visible stays false until the system splash has
                            // exited.
                            StillIntro(
                                visible = systemSplashDismissed,
                                onFinish = { showIntro = false },
                            )
                        }
                    } else if (showInstalledHighlights) {
                        InstalledHighlights(news)
                    }
                }
            }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        news.scheduleReleaseChecks()
        CalculatorUsage.flush(this)
        // Catch up on anything published while the app was closed.
        lifecycleScope.launch { news.refresh() }
    }

    override fun onRestart() {
        super.onRestart()
        // Replay the intro when coming back to a stopped activity.
        if (animationsEnabled()) {
            // This path waits for no system splash, so the flag is forced true and the intro can
            // run at once.
            systemSplashDismissed = true
            introSequence++
            showIntro = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An OPEN_NEWS intent delivered to this existing instance bumps the counter, and MangalApp
        // receives the new value.
        if (intent.action == OPEN_NEWS) inboxRequest++
    }
}
