package ru.ixvono.distill

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Anonymous calculator counters. Opening a calculator bumps its slug; five seconds
 * later the counts are posted to the usage endpoint.
 *
 * Opt-in, default off. Switching the toggle either way clears the stored counts.
 */
object CalculatorUsage {
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PENDING = "pending"   // live counts: slug → taps
    private const val KEY_BATCH = "batch"       // posting body: {batch, opens}

    private val scope = CoroutineScope(Dispatchers.Main)
    private var sending: Job? = null

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        if (!enabled) sending?.cancel()
        // clear() also drops pending counts and any unsent batch; enabling does not start a send.
        prefs(context).edit().clear().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun open(context: Context, slug: String) {
        // Slugs with anything but lowercase letters, digits and hyphens, or longer than 40, are
        // ignored.
        if (!enabled(context) || !slug.matches(Regex("[a-z0-9-]{1,40}"))) return
        val prefs = prefs(context)
        val counts = JSONObject(prefs.getString(KEY_PENDING, "{}") ?: "")
        // Caps the stored count so it cannot grow without bound.
        counts.put(slug, minOf(counts.optInt(slug) + 1, 2_000))
        prefs.edit().putString(KEY_PENDING, counts.toString()).apply()
        flush(context)
    }

    /** Starts the delayed send unless one is already running. */
    fun flush(context: Context) {
        if (!enabled(context) || sending?.isActive == true) return
        // Application context, so the five-second wait holds no activity.
        val app = context.applicationContext
        val prefs = prefs(app)
        sending = scope.launch {
            delay(5_000) // Not a debounce: none of the open calls cancel this one.
            // Each pass sends a stored batch first, else turns pending counts into a new batch; it
            // ends when neither exists or a send fails.
            while (prefs.getBoolean(KEY_ENABLED, false)) {
                val batch = prefs.getString(KEY_BATCH, null) ?: run {
                    // Pending is removed in the same edit that stores the batch, so opens during a
                    // send start fresh counts, and a retried batch keeps its UUID.
                    val counts = prefs.getString(KEY_PENDING, null) ?: return@launch
                    JSONObject()
                        .put("batch", UUID.randomUUID().toString())
                        .put("opens", JSONObject(counts))
                        .toString()
                        .also { prefs.edit().remove(KEY_PENDING).putString(KEY_BATCH, it).apply() }
                }
                // On failure the batch stays stored; the next flush call resends it before any
                // newer counts.
                if (!withContext(Dispatchers.IO) { send(batch) }) return@launch
                // Dropped only after the server has answered.
                prefs.edit().remove(KEY_BATCH).apply()
            }
        }
    }

    /** True when the batch can be dropped; false keeps it for a later flush. */
    private fun send(batch: String): Boolean = try {
        val connection = URL("https://calc-stats.example/app/usage.php")
            .openConnection() as HttpsURLConnection
        try {
            // A redirect returns a 3xx code, which keeps the batch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(batch.toByteArray()) }
            // 204 means stored; 400 and 422 also drop the batch instead of resending it.
            connection.responseCode in setOf(204, 400, 422)
        } finally {
            connection.disconnect()
        }
    } catch (_: IOException) {
        false
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("calculator_usage", Context.MODE_PRIVATE)
}
