/*
 * Downloads a JSON array of articles over HTTPS and lists them in Compose. list runs on the IO
 * dispatcher, rejects bodies over 65,536 chars, reads at most the first 40 entries, drops entries
 * whose slug fails path or whose title is blank, and sorts newest first. Any IO or JSON failure,
 * or a non-200 response, yields null. PublishedArticleList reloads when its version counter
 * changes, shows a retry prompt while the result is null, and hands the tapped slug to open.
 */
package ru.ixvono.distill

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException

object PublishedArticles {
    /**
     * matches requires the whole slug to fit, so 1 to 120 lowercase ASCII letters, digits or
     * hyphens; "a/b" or "" fails.
     */
    private val slugPattern = Regex("[a-z0-9-]{1,120}")

    /**
     * Null for a bad slug; "my-post" gives "/blog/my-post/". list also uses it as the slug filter.
     */
    fun path(slug: String): String? = slug.takeIf { it.matches(slugPattern) }
        ?.let { "/blog/$it/" }

    suspend fun list(): List<PublishedArticle>? = withContext(Dispatchers.IO) {
        val connection = URL("https://shop.example/app/articles.php").openConnection() as HttpsURLConnection
        try {
            // With redirects off, a 3xx reply fails the HTTP_OK check below and list returns null.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 4_000
            connection.readTimeout = 4_000
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) return@withContext null
            val body = connection.inputStream.bufferedReader().use { reader ->
                val buffer = StringBuilder()
                val chunk = CharArray(4_096)
                while (true) {
                    val read = reader.read(chunk)
                    if (read < 0) break
                    buffer.append(chunk, 0, read)
                    // Checked after each chunk of up to 4,096 chars, so the buffer can pass 65,536
                    // by under one chunk before the throw, which the IOException catch turns into
                    // null.
                    if (buffer.length > 65_536) throw IOException("Article feed too large")
                }
                buffer.toString()
            }
            val articles = JSONArray(body)
            (0 until minOf(40, articles.length())).mapNotNull { index ->
                val item = articles.optJSONObject(index) ?: return@mapNotNull null
                // optString gives "" for a missing key, which path rejects, so such entries are
                // dropped.
                val slug = item.optString("slug")
                val title = item.optString("title").take(160)
                if (path(slug) == null || title.isBlank()) return@mapNotNull null
                // optLong gives 0 when publishedAt is missing, so those entries sort last.
                PublishedArticle(
                    slug = slug,
                    title = title,
                    summary = item.optString("summary").take(320),
                    publishedAt = item.optLong("publishedAt"),
                )
            }.sortedByDescending(PublishedArticle::publishedAt)
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        } finally {
            connection.disconnect()
        }
    }
}

@Composable
fun PublishedArticleList(open: (String) -> Unit) {
    var version by remember { mutableIntStateOf(0) }
    // Starts at null and relaunches list whenever version changes; the last value stays until the
    // new load sets it.
    val articles by produceState<List<PublishedArticle>?>(null, version) { value = PublishedArticles.list() }
    // Null both while loading and after a failure, so the message and retry button show in both
    // cases.
    if (articles == null) {
        Text("Статьи сайта доступны при подключении к интернету.", color = muted)
        // Incrementing version restarts the produceState fetch above.
        TextButton(onClick = { version += 1 }) { Text("Повторить") }
    }
    (articles ?: emptyList()).forEach { article ->
        Tile(
            article.title,
            article.summary.ifBlank { "Блог Примера" },
            "✦",
        ) { open(article.slug) }
    }
}
