/*
 * Shows a PDF from a URL in a full-screen dialog, one page at a time. The file is downloaded with
 * OkHttp into the app cache, and each page is then rendered on the IO dispatcher into a bitmap.
 * The renderer reports the page count through a callback that sets the count state, and that count
 * drives the page arrows. Page index and count start over whenever the path changes. The download
 * button only passes the URL to the platform URI handler.
 */
package ru.ixvono.distill

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.ixvono.distill.ComposableSingletonsArticlePdfDialog as Labels

/**
 * PDF из блога магазина: страницы по одной (← →), «Скачать PDF» открывает файл в браузере.
 * A failed download or render leaves only the way out: download and close.
 */
@Composable
fun ArticlePdfDialog(path: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Keyed on path, so opening another article starts again at the first page, with no count
    // until its file is rendered.
    var index by remember(path) { mutableIntStateOf(0) }
    var count by remember(path) { mutableIntStateOf(0) }
    // Restarts when path changes. runCatching turns any download failure into a failed Result
    // instead of crashing the composition.
    val file by produceState<Result<File>?>(null, path) { value = runCatching { downloadPdf(context, path) } }
    // Re-renders on every change of file or index. While file is null, page stays null and the
    // loading text shows. mapCatching carries a failed download through as a failed page, so one
    // message covers both cases.
    val page by produceState<Result<Bitmap>?>(null, file, index) {
        value = file?.mapCatching { withContext(Dispatchers.IO) { renderPage(it, index) { pages -> count = pages } } }
    }
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = paper) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    val bitmap = page?.getOrNull()
                    // The description uses the 1-based page number, so index 0 reads as page 1.
                    if (bitmap != null) Image(bitmap.asImageBitmap(), "Страница ${index + 1}", Modifier.fillMaxSize())
                    else Text(if (page?.isFailure == true) "Не удалось показать PDF. Его можно скачать." else "Загрузка PDF…", color = muted)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Enabled only above the first page.
                    TextButton({ index -= 1 }, enabled = index > 0, content = Labels.previousPageLabel)
                    Text(if (count > 0) "${index + 1} / $count" else "")
                    // With count 0 (nothing rendered yet), index < -1 is false, so the button
                    // stays disabled. With 3 pages, it can go from index 0 up to 2.
                    TextButton({ index += 1 }, enabled = index < count - 1, content = Labels.nextPageLabel)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // A failure to open the link is swallowed, so the dialog stays up.
                    TextButton({ runCatching { uriHandler.openUri(path) } }, content = Labels.downloadPdfLabel)
                    TextButton(onDismiss, content = Labels.closeLabel)
                }
            }
        }
    }
}

private suspend fun downloadPdf(context: Context, url: String): File = withContext(Dispatchers.IO) {
    // The name is fixed, so every download overwrites the same cache file.
    val file = File(context.cacheDir, "article.pdf")
    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) error("HTTP ${response.code}")
        file.outputStream().use { response.body!!.byteStream().copyTo(it) }
    }
    file
}

private fun renderPage(file: File, index: Int, pages: (Int) -> Unit): Bitmap =
    PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        pages(renderer.pageCount)
        // Clamps the index to the real pages. For example, index 5 on a 3-page file renders the
        // third page.
        renderer.openPage(index.coerceIn(0, renderer.pageCount - 1)).use { page ->
            Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                // Filled white first, because render draws onto whatever the bitmap already holds.
                it.eraseColor(android.graphics.Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
