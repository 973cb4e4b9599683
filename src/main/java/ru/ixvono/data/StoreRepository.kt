/*
 * Wraps a Room database, SharedPreferences named after a hash of the server URL, and Retrofit
 * clients for the store server and an optional banner origin. Catalog reads come from cached rows,
 * or from the bundled asset until a first sync. refreshCatalog pages the server and then replaces
 * the cache in one transaction. Basket edits and checkout share basketLock, so a checkout reads a
 * basket that no edit is changing. Token lookups share identityLock, so concurrent callers reuse a
 * token another caller has just stored.
 */
package ru.ixvono.data

import android.content.Context
import android.graphics.BitmapFactory

import androidx.room.Room
import androidx.room.withTransaction

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class StoreRepository(context: Context, url: String, bannerOrigin: String? = null) {
    private val app = context.applicationContext
    private val db = Room.databaseBuilder(app, StoreDb::class.java, "mangal-demo.db").build()
    private val dao = db.store()
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    /**
     * A blank url leaves api null, so service() throws its IOException on every server call rather
     * than at construction.
     */
    private val api = url.takeIf(String::isNotBlank)?.let {
        Retrofit.Builder().baseUrl(it).client(OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build()).addConverterFactory(GsonConverterFactory.create(gson)).build().create(StoreApi::class.java)
    }
    private val liveBanners = bannerOrigin?.let {
        // When bannerOrigin is null, offers and banner thumbnails fall back to the store server.
        Retrofit.Builder().baseUrl(it).client(OkHttpClient.Builder().followRedirects(false).connectTimeout(3, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build()).addConverterFactory(GsonConverterFactory.create(gson)).build().create(AppBannerApi::class.java)
    }
    // Session storage is kept apart per server address.
    private val prefs = app.getSharedPreferences("mangal-session-${hash(url)}", Context.MODE_PRIVATE)
    private val identityLock = Mutex()
    private val basketLock = Mutex()
    val basket = dao.watchBasket()
    private fun service() = api ?: throw IOException("Сервер демо-магазина не настроен")

    suspend fun localCatalog(): List<Product> {
        val cached = dao.catalog().map { gson.fromJson(it.json, Product::class.java) }
        // The flag separates never synced from synced but empty, so an empty server catalog is not
        // replaced by the asset. Only cached results are sorted by mark.
        if (cached.isNotEmpty() || prefs.getBoolean("catalogSynced", false)) return cached.sortedBy(Product::mark)
        // Nothing synced yet: fall back to the catalog bundled with the app.
        return withContext(Dispatchers.IO) {
            app.assets.open("catalog.json").bufferedReader().use { gson.fromJson(it, object : TypeToken<List<Product>>() {}.type) }
        }
    }

    suspend fun refreshCatalog(): List<Product> {
        val items = mutableListOf<Product>()
        // The server pages by 100; a shorter page is the last one.
        do {
            // The offset is the count already loaded: 230 items are fetched at 0, 100 and 200, and
            // the 30-item page ends the loop. Exactly 200 items cost one extra request that
            // returns an empty page.
            val page = service().catalog(items.size)
            items.addAll(page)
        } while (page.size == 100)
        db.withTransaction {
            dao.clearCatalog()
            // The index stores the server order, and dao.catalog() reads the cache back from it.
            dao.saveCatalog(items.mapIndexed { sort, it -> CachedProduct(it.id, gson.toJson(it), sort) })
        }
        // The flag is set only after the transaction succeeds, so a failed save keeps the asset
        // fallback.
        prefs.edit().putBoolean("catalogSynced", true).apply()
        return items
    }

    suspend fun changeQuantity(productId: String, delta: Int, stock: Int): Unit = basketLock.withLock {
        val stored = dao.basket().firstOrNull { it.productId == productId }
        val quantity = stored?.quantity ?: 0
        // Increases are capped at stock clamped to 0..99, and decreases stop at 0. With quantity
        // 3, delta +5 and stock 6 the result is 6. With stock 200 the cap is 99, and with stock 0
        // the result is 0.
        val next = if (delta > 0) (quantity + delta).coerceAtMost(stock.coerceIn(0, 99)) else (quantity + delta).coerceAtLeast(0)
        // A result of 0 deletes the row instead of storing a zero quantity.
        if (next == 0) dao.removeBasket(productId) else dao.saveBasket(stored?.copy(quantity = next) ?: BasketEntry(productId, next))
    }

    // Returns the stored token unless it is the one the server just rejected; otherwise fetches a new guest token.
    private suspend fun auth(key: String = "token", rejected: String? = null) = identityLock.withLock {
        // rejected holds the full header value, so the stored token is compared with the Bearer
        // prefix added.
        prefs.getString(key, null)?.takeUnless { "Bearer $it" == rejected }?.let { return@withLock "Bearer $it" }
        service().guest().token.also { persist(key, it) }.let { "Bearer $it" }
    }

    private suspend fun persist(key: String, value: String) = withContext(Dispatchers.IO) {
        // commit() runs synchronously on the IO dispatcher, so a failed write surfaces as
        // IOException and the new token is not returned.
        if (!prefs.edit().putString(key, value).commit()) throw IOException("Не удалось сохранить данные")
    }

    suspend fun profile() = service().profile(auth())
    suspend fun profile(value: Profile) = service().saveProfile(auth(), value)
    suspend fun registerPush(token: String) {
        service().registerPush(auth(), PushToken(token))
    }
    suspend fun orders() = service().orders(auth())
    suspend fun delivery() = service().delivery()
    suspend fun banners(category: String) = service().banners(category)
    suspend fun homeOffers() = liveBanners?.feed("home", "*") ?: service().banners("*", "home")
    suspend fun resultOffers(category: String, calculatorSlug: String?) = liveBanners?.feed("result", category) ?: service().banners(category, "result", calculatorSlug)
    suspend fun thumbnail(id: String) = withContext(Dispatchers.IO) {
        service().thumbnail(id).use { BitmapFactory.decodeStream(it.byteStream()) }
    }
    suspend fun bannerThumbnail(banner: Banner) = withContext(Dispatchers.IO) {
        liveBanners?.let {
            val path = banner.imageUrl ?: return@withContext null
            // Only known product thumbnail paths are fetched from the banner origin.
            if (!path.startsWith("/catalog/image.php?w=240&") && !Regex("/upload/resize_cache/ixvono-product/[a-f0-9]{2}/[0-9]+-[a-f0-9]{16}-240\\.webp").matches(path)) return@withContext null
            return@withContext it.thumbnail(path).use { body -> BitmapFactory.decodeStream(body.byteStream()) }
        }
        // This line is reached only without a banner origin, and it loads the product thumbnail
        // from the store server.
        thumbnail(banner.productId)
    }
    suspend fun track(id: String, kind: String) {
        // The event is built once, so a retry after 401 sends the same UUID.
        val event = Track(UUID.randomUUID().toString(), kind)
        withAdSession<Unit> { service().track(it, id, event) }
    }
    suspend fun sendInquiry(inquiry: AdInquiry) = withAdSession<Unit> { service().sendInquiry(it, inquiry) }
    // Runs the request with the ad session token and retries once with a fresh token on 401.
    private suspend fun <T> withAdSession(request: suspend (String) -> T): T {
        val first = auth("ad_token")
        // On a 401 the first token is passed as rejected, so auth fetches and stores a new
        // ad_token. A second 401 propagates.
        return try { request(first) } catch (error: HttpException) { if (error.code() != 401) throw error; request(auth("ad_token", first)) }
    }

    suspend fun checkout(delivery: String): Order = basketLock.withLock {
        val lines = dao.basket().map { OrderLine(it.productId, it.quantity) }
        if (lines.isEmpty()) error("Корзина пуста")
        // The same basket and delivery reuse the same request id, so a repeated checkout is not placed twice.
        val key = hash("${gson.toJson(lines)}/$delivery")
        val requestId = dao.request(key)?.requestId ?: UUID.randomUUID().toString().also { dao.saveRequest(PendingCheckout(key, it)) }
        val order = service().order(auth(), Checkout(requestId, lines, delivery))
        // The basket and the request id are cleared only after the order call succeeds.
        db.withTransaction {
            dao.clearBasket()
            dao.clearRequest(key)
        }
        order
    }

    /**
     * The result is lowercase hex SHA-256 of the platform-default encoding of the string, 64
     * characters long.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
}
