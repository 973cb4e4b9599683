/*
 * Reports whether push notifications can reach this device. It checks that the default Firebase
 * app is initialized, that the system lets the app post notifications, and that the user opted in;
 * the opt-in is a boolean kept in private preferences. token() fetches the Firebase messaging
 * token as a suspend call.
 */
package ru.ixvono.distill

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object PushDevice {
    private const val PREFS = "offers-permission"

    fun configured(context: Context): Boolean {
        val apps = FirebaseApp.getApps(context)
        if (apps.isEmpty()) return false
        // Only the default-named app counts, because token() goes through
        // FirebaseMessaging.getInstance(), which uses the default app.
        return apps.any { it.name == FirebaseApp.DEFAULT_APP_NAME }
    }

    fun permission(context: Context): Boolean {
        // Before API 33 there is no runtime POST_NOTIFICATIONS permission, so only the system
        // notification switch decides.
        val granted = Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return granted && context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    }

    fun optedIn(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun optedIn(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", value).apply()
    }

    suspend fun token(context: Context): String? = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            continuation.resume(if (task.isSuccessful) task.result else null)
        }
    }
}
