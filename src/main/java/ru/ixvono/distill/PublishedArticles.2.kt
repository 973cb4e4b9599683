package ru.ixvono.distill

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember

@Composable
fun PublishedArticleList(open: (String) -> Unit) {
    // Incrementing this restarts produceState, so the retry button reloads the list.
    var version by remember { mutableIntStateOf(0) }
    // Null until list() delivers a value, so the offline message also shows while loading.
    val articles by produceState<List<PublishedArticle>?>(null, version) { value = PublishedArticles.list() }
    if (articles == null) {
        Text("Статьи сайта доступны при подключении к интернету.", color = muted)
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
