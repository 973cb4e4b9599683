/*
 * Hosts the app's bundled calculator pages and the online store in WebViews embedded in Compose.
 * OfflineCalculators serves pages from app assets on the local origin and answers every other
 * request itself. Pages talk back through named web message listeners that update Compose state: a
 * reported result shows an offer card after a delay, feedback and offer paths open a store
 * overlay, and recipe text goes to a share chooser. While the whisky page is open, an effect shows
 * the cached product catalog, then fetches a fresh one, stores it and shows it again. OnlineStore
 * loads a store path with network access, a progress bar and a retry card, and configure sets the
 * WebView settings both screens share.
 */
package ru.ixvono.distill

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import ru.ixvono.data.Banner
import ru.ixvono.data.BitrixCatalog
import kotlin.math.roundToInt

/**
 * When showChooseGuide is true, Back exits at once instead of walking the page history. If slug is
 * "tincture", the tincture page opens; any other non-empty slug becomes the fragment of the index
 * page, and an empty slug loads the index with no fragment.
 */
@Composable
fun OfflineCalculators(
    modifier: Modifier,
    slug: String,
    model: MainModel,
    showChooseGuide: Boolean,
    onExit: () -> Unit
) {
    // Set once in the factory, so that Back handling and theming can reach the WebView.
    val web = remember { mutableStateOf<WebView?>(null) }
    // One State object whose value follows the current palette, so the client created once in the
    // factory reads the latest palette rather than the one it captured.
    val paletteState = rememberUpdatedState(LocalAppPalette.current)
    val palette by paletteState
    // Runs again when the WebView first appears and on every palette change; with no view yet it
    // does nothing.
    LaunchedEffect(web.value, palette) { web.value?.evaluateJavascript(palette.webThemeScript(), null) }
    // Set in onPageFinished to the WebView only while whisky.html is the current page, and to null
    // otherwise.
    val whiskyWeb = remember { mutableStateOf<WebView?>(null) }
    // A key of the catalog effect, so each finished whisky load restarts the effect even though
    // the same WebView is still set.
    val whiskyLoads = remember { mutableIntStateOf(0) }
    LaunchedEffect(whiskyWeb.value, whiskyLoads.intValue) {
        val view = whiskyWeb.value ?: return@LaunchedEffect
        // Holds the JSON of the last fetched catalog under "products".
        val preferences = view.context.getSharedPreferences("whisky_catalog", Context.MODE_PRIVATE)
        // Show the cached catalog first, then replace it with a fresh one.
        preferences.getString("products", null)?.let { showCatalog(view, it, false) }
        // On any failure other than cancellation, the cached catalog stays on screen and nothing
        // is written.
        try {
            val products = whiskyProducts().toString()
            // Stored before it is shown, so the next load starts from this copy.
            preferences.edit().putString("products", products).apply()
            showCatalog(view, products, true)
        } catch (error: CancellationException) {
            // Rethrown so the coroutine ends as cancelled instead of counting as a failed fetch.
            throw error
        } catch (_: Exception) {
        }
    }
    // The category and calculator of the last result the page reported; null when there is none or
    // the message was invalid.
    val placement = remember { mutableStateOf<ResultPlacement?>(null) }
    // The banner shown below the WebView; null hides the card.
    val resultOffer = remember { mutableStateOf<Banner?>(null) }
    // The store path opened in the overlay, from a card click or from the whisky page.
    val openOffer = remember { mutableStateOf<String?>(null) }
    // Saveable, so an open feedback overlay survives recreation of the activity.
    val feedbackUrl = rememberSaveable { mutableStateOf<String?>(null) }
    BackHandler {
        if (showChooseGuide) {
            onExit()
        } else {
            val view = web.value
            if (view?.canGoBack() == true) view.goBack() else onExit()
        }
    }
    // Composed after the general handler, so it takes precedence: while a card is shown, Back only
    // closes the card.
    BackHandler(enabled = resultOffer.value != null) { resultOffer.value = null }
    // Keyed by placement, so a new result cancels a pending delay, and only a result held for 700
    // ms leads to an offer request.
    LaunchedEffect(placement.value) {
        val value = placement.value ?: return@LaunchedEffect
        delay(700)
        resultOffer.value = model.resultOffer(value.category, value.calculator)
    }
    Column(modifier = modifier) {
        // The factory runs once per view; onRelease destroys the WebView when it leaves the
        // composition.
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { context ->
                @Suppress("SetJavaScriptEnabled")
                WebView(context).apply {
                    // Serves app assets under /assets/ on the local https origin, the only origin
                    // the message listeners accept.
                    val localAssets = WebViewAssetLoader.Builder()
                        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
                        .build()
                    // With false, network loads are blocked and DOM storage is off, so the next
                    // line turns storage back on for the local pages.
                    configure(this, false)
                    settings.domStorageEnabled = true
                    // For example, a font scale of 1.3 gives a textZoom of 130.
                    settings.textZoom = (resources.configuration.fontScale * 100f).roundToInt()
                    val preferences = context.getSharedPreferences("calculation_storage", Context.MODE_PRIVATE)
                    // Page scripts reach the storage backed by the "calculation_storage"
                    // preferences under this name.
                    addJavascriptInterface(CalculationStorage(preferences), "MangalCalculationStorage")
                    // Without this feature no listener is registered, and messages from the pages
                    // have no effect.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                        // Only the index page may report calculator opens; the fragment is ignored
                        // when the URL is compared.
                        WebViewCompat.addWebMessageListener(this, "MangalCalculatorOpen", setOf(LocalOrigin)) { view, message, _, mainFrame, _ ->
                            if (mainFrame && view.url?.substringBefore('#') == LocalCalculators) {
                                CalculatorUsage.open(context, message.data.orEmpty())
                            }
                        }
                        // An invalid payload makes calculatorFeedbackPath return null and leaves
                        // any open feedback overlay as it is.
                        WebViewCompat.addWebMessageListener(this, "MangalFeedback", setOf(LocalOrigin)) { _, message, _, mainFrame, _ ->
                            if (mainFrame) calculatorFeedbackPath(message.data.orEmpty())?.let { feedbackUrl.value = it }
                        }
                        WebViewCompat.addWebMessageListener(this, "MangalRecipeShare", setOf(LocalOrigin)) { view, message, _, mainFrame, _ ->
                            val data = message.data.orEmpty()
                            // Only the tincture page may share, with text of 1 to 8,000
                            // characters; a download footer is appended to the shared text.
                            if (mainFrame && view.url?.substringBefore('#') == LocalTincture && data.length in 1..8_000) {
                                val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$data\n\nСкачать «Калькулятор винокура-творца»\nhttps://store.example/app/download.php")
                                context.startActivity(Intent.createChooser(intent, "Поделиться рецептом"))
                            }
                        }
                    }
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                        WebViewCompat.addWebMessageListener(this, "MangalWhisky", setOf(LocalOrigin)) { view, message, source, mainFrame, ports ->
                            whiskyMessage(openOffer, view, message, source, mainFrame, ports)
                        }
                        // Message format: "<category>\n<calculator>".
                        WebViewCompat.addWebMessageListener(this, "MangalResult", setOf(LocalOrigin)) { _, message, _, mainFrame, _ ->
                            if (mainFrame) {
                                // With limit 2, further newlines stay in the calculator part. For
                                // example, "wine\ncalc-5" gives ("wine", "calc-5"), and "wine"
                                // alone gives one part and a null placement.
                                val parts = message.data.orEmpty().split('\n', limit = 2)
                                // Cleared first, so the card for the previous result goes away
                                // even when the new message is invalid.
                                resultOffer.value = null
                                placement.value = parts.takeIf { it.size == 2 && it[0].length in 1..100 && it[1].length in 1..80 }?.let { ResultPlacement(it[0], it[1]) }
                            }
                        }
                    }
                    // Created once; the client below passes each finished page to it.
                    val pageFinished = OfflineCalculatorsWebViewClient(context, showChooseGuide, paletteState, whiskyWeb, localAssets)
                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                            val uri = request.url
                            // Other paths on the local origin get null back, so the WebView loads
                            // them itself, and configure has blocked network loads.
                            if (uri.host == "appassets.androidplatform.net" && !uri.path.orEmpty().startsWith("/assets/calculators/")) return null
                            localAssets.shouldInterceptRequest(uri)?.let { return it }
                            // about: and data: URLs are left to the WebView; everything else gets
                            // an empty 404, so no remote resource is fetched.
                            if (uri.scheme == "about" || uri.scheme == "data") return null
                            return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(byteArrayOf()))
                        }
                        override fun onPageFinished(view: WebView, url: String?) {
                            pageFinished.onPageFinished(view, url.orEmpty())
                            // Every finished load of whisky.html, a reload included, restarts the
                            // catalog effect. Leaving the page sets null, which cancels a running fetch.
                            whiskyWeb.value = if (url?.substringBefore('#') == LocalWhisky) view else null
                            if (whiskyWeb.value != null) whiskyLoads.intValue++
                        }
                        // Only the three local pages, compared without fragment, load in place.
                        // https links open in a browsable external activity, and all other
                        // navigations are cancelled.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val uri = request.url
                            val cleanLocal = uri.buildUpon().fragment(null).build()
                            if (cleanLocal.toString() == LocalCalculators || cleanLocal.toString() == LocalWhisky || cleanLocal.toString() == LocalTincture) return false
                            if (uri.scheme == "https") {
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
                            }
                            return true
                        }
                    }
                    web.value = this
                    // For example, slug "calc-12" loads index.html#calc-12.
                    loadUrl(if (slug == "tincture") LocalTincture else Uri.parse(LocalCalculators).buildUpon().fragment(slug.takeIf { it.isNotEmpty() }).build().toString())
                }
            },
            onRelease = { it.destroy() }
        )
        AnimatedVisibility(visible = resultOffer.value != null,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn()) {
            resultOffer.value?.let { banner ->
                LaunchedEffect(banner.id) { model.track(banner, "show") }
                // The first lambda only dismisses. A click tracks the banner, hides the card and
                // opens the banner's store section in the overlay.
                ResultOfferCard(banner, model, { resultOffer.value = null }) { model.track(banner, "click")
                    resultOffer.value = null
                    openOffer.value = banner.storeSection() }
            }
        }
    }
    // Drawn after the Column so the overlays cover it, with feedback drawn last and on top.
    openOffer.value?.let { ResultOfferCatalog(it) { openOffer.value = null } }
    feedbackUrl.value?.let { url -> ResultOfferCatalog(url, title = "Обратная связь") { feedbackUrl.value = null } }
}

/**
 * Returns null for input over 6,000 characters, for text that is not JSON, or for a calculator id
 * outside the pattern. Otherwise it builds a new JSON object with only calculator, title cut to
 * 150 characters, data cut to 2,500 characters and the app version, and puts it in the fragment of
 * APP_FEEDBACK_PATH.
 */
internal fun calculatorFeedbackPath(raw: String): String? {
    if (raw.length > 6_000) return null
    val input = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    val calculator = input.optString("calculator")
    // The whole id must match: "calc-7" and "wine-so2-balance" pass, while "calc-1234" and
    // "wine-so3" fail.
    if (!calculator.matches(Regex("calc-[0-9]{1,3}|tincture|fruit-brix-temperature|wine-(so2(-balance|-solution|-iodometry)?|acid-ph|yan|pearson|blend|tank)"))) return null
    val query = JSONObject().put("calculator", calculator).put("title", input.optString("title").take(150)).put("data", input.optString("data").take(2_500)).put("version", BuildConfig.VERSION_NAME)
    return Uri.parse(APP_FEEDBACK_PATH).buildUpon().fragment(query.toString()).build().toString()
}

/**
 * With remote true, DOM storage and network loads are on; with false, both are off. In both cases
 * JavaScript is on, file and content access are off and mixed content is refused.
 */
private fun configure(view: WebView, remote: Boolean) {
    view.settings.javaScriptEnabled = true
    view.settings.domStorageEnabled = remote
    view.settings.allowFileAccess = false
    view.settings.allowContentAccess = false
    view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    view.settings.blockNetworkLoads = !remote
}

/**
 * Four section loads run at once in coroutineScope, so if one fails the others are cancelled and
 * the exception reaches the catalog effect. Results are grouped by key: malt comes from one
 * section and yeast from three.
 */
private suspend fun whiskyProducts(): JSONObject = coroutineScope {
    val catalog = BitrixCatalog("https://store.example")
    val requests = listOf(
        Triple("malt", "solod", "Солод"),
        Triple("yeast", "spirtovye_drozhzhi", "Спиртовые"),
        Triple("yeast", "drozhzhi", "Пивные"),
        Triple("yeast", "vinnye_drozhzhi", "Винные")
    ).map { (key, section, label) -> async { loadWhiskyProducts(catalog, section, label, key) } }
    val table = JSONObject()
    requests.map { it.await() }.groupBy { it.first }
        .forEach { (key, sections) ->
            // Products may appear in several sections; keep the first by id.
            val unique = mutableSetOf<String>()
            // Dedup runs per key in request order, so a yeast that appears in two sections keeps
            // its first row.
            val rows = sections.flatMap { section -> section.second }.filter { unique.add(it.getString("id")) }
            table.put(key, JSONArray(rows))
        }
    table
}

/**
 * Does nothing unless whisky.html is still current. The products are quoted as a JavaScript string
 * literal and parsed in the page, and the optional call does nothing if the page lacks the
 * function.
 */
private fun showCatalog(view: WebView, products: String, network: Boolean) {
    if (view.url?.substringBefore('#') == LocalWhisky) view.evaluateJavascript("window.MangalUpdateWhiskyProducts?.(JSON.parse(${JSONObject.quote(products)}), $network)", null)
}

const val APP_FEEDBACK_PATH = "/app/feedback/"
const val PLAY_LISTING_URL = "https://play.google.com/store/apps/details?id=ru.ixvono.distill"
private const val LocalOrigin = "https://appassets.androidplatform.net"
private const val LocalCalculators = "$LocalOrigin/assets/calculators/index.html"
private const val LocalTincture = "$LocalOrigin/assets/calculators/tincture.html"
private const val LocalWhisky = "$LocalOrigin/assets/calculators/whisky.html"
private const val whiskyGuidePath = "/blog/posobie-vinokura-upravlyay-aromatom-sam/"
/**
 * Matches only a whole path of /catalog/ followed by two to five lowercase segments, each ending
 * in a slash, such as "/catalog/a/b/".
 */
internal val whiskyProductPath = Regex("/catalog/(?:[a-z0-9_-]+/){2,5}")

/**
 * Ignores frames other than the main one and pages other than whisky.html. "guide" opens the guide
 * path, a product path opens itself, and anything else sets null, which closes the overlay.
 */
private fun whiskyMessage(state: MutableState<String?>, view: WebView, message: WebMessageCompat, source: Uri, mainFrame: Boolean, ports: JavaScriptReplyProxy) {
    if (!mainFrame || view.url?.substringBefore('#') != LocalWhisky) return
    val data = message.data.orEmpty()
    state.value = when {
        data == "guide" -> whiskyGuidePath
        data.matches(whiskyProductPath) -> data
        else -> null
    }
}

@Composable
fun OnlineStore(page: StorePage, modifier: Modifier, onExit: () -> Unit) = OnlineStore(page.path, modifier, onExit)

@Composable
fun OnlineStore(path: String, modifier: Modifier, onExit: () -> Unit) {
    val target = "https://store.example$path"
    // The host of the store origin, given to the client.
    val host = Uri.parse("https://store.example").host.orEmpty()
    val web = remember { mutableStateOf<WebView?>(null) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val article = remember { mutableStateOf<String?>(null) }
    BackHandler {
        val view = web.value
        when {
            view == null -> onExit()
            view.canGoBack() -> view.goBack()
            else -> onExit()
        }
    }
    // Loads once the WebView exists and again on a new path, clearing the failure flag and showing
    // progress first.
    LaunchedEffect(path, web.value) {
        val view = web.value ?: return@LaunchedEffect
        failed.value = false
        loading.value = true
        view.loadUrl(target)
    }
    Box(modifier = modifier) {
        AndroidView(factory = { context ->
            @Suppress("SetJavaScriptEnabled")
            WebView(context).apply {
                configure(this, true)
                // The client updates the loading, failure and article states shown below.
                webViewClient = OnlineStoreWebViewClient(host, context, path, article, failed, loading, target)
                web.value = this
            }
        }, modifier = Modifier.fillMaxSize(), onRelease = { it.destroy() })
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
        if (failed.value) {
            Surface(modifier = Modifier.fillMaxSize(), color = paper) {
                Box(modifier = Modifier.padding(18.dp), contentAlignment = Alignment.Center) {
                    // Retry reloads the same target URL in the existing WebView.
                    InfoCard(
                        title = "Магазин не загрузился",
                        body = "Проверьте подключение и попробуйте ещё раз."
                    ) { TextButton(onClick = { web.value?.loadUrl(target) }) { Text("Повторить") } }
                }
            }
        }
    }
    // Opens the article dialog once the client sets a path; dismissing it clears the path.
    article.value?.let { ArticlePdfDialog(path = it, onDismiss = { article.value = null }) }
}
