/*
 * ViewModel that keeps the storefront screen state in one StateFlow, which every action changes
 * through copy-on-update. Catalog refresh, basket edits and banner calls run on viewModelScope,
 * and most of them swallow failures through safe. Profile and checkout go through runAction, whose
 * busy flag blocks other submits and which turns HTTP failures into messages. Result offers are
 * rationed with counters kept in SharedPreferences.
 */
package ru.ixvono.distill

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import ru.ixvono.data.AdInquiry
import ru.ixvono.data.Banner
import ru.ixvono.data.BasketEntry
import ru.ixvono.data.Product
import ru.ixvono.data.Profile
import ru.ixvono.data.StoreRepository

/**
 * Тонкий ViewModel: держит единый [StoreState] и репозиторий данных.
 */
class MainModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds the running refresh coroutine, so a pull made while one is still active is dropped
     * rather than queued.
     */
    private var refreshJob: Job? = null
    private val context: Application = app
    /** Storefront data source. */
    private val repo by lazy { StoreRepository(app, BuildConfig.API_URL, "https://store.example/") }

    private val _state = MutableStateFlow(StoreState())
    val state: StateFlow<StoreState> = _state.asStateFlow()

    /**
     * Collected eagerly from creation, so the basket is current before any screen subscribes; it
     * starts as an empty list.
     */
    val basket: StateFlow<List<BasketEntry>> = repo.basket.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val shownResultOffers = mutableSetOf<String>()
    /**
     * Holds the calculation count, the day an offer was last shown, how many were shown that day
     * and a pending result_due flag, so rationing survives app restarts.
     */
    private val bannerFrequency: SharedPreferences = app.getSharedPreferences("banner_frequency", Context.MODE_PRIVATE)

    private fun showError(e: Exception) {
        // Exceptions that are not HttpException give a null code and fall to the generic
        // unreachable-server message; for example, a 409 asks the user to check basket stock.
        val msg = when ((e as? HttpException)?.code()) {
            409 -> "Проверьте наличие и количество товаров в корзине."
            401 -> "Демо-сессия больше не действует. Проверьте, что подключён тот же сервер."
            422 -> "Проверьте данные заказа и попробуйте ещё раз."
            else -> "Демо-сервер недоступен. Проверьте подключение и повторите попытку."
        }
        _state.update { it.copy(error = msg) }
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates; any other exception
     * becomes null. A block that legitimately returns null looks the same as a failure.
     */
    private suspend fun <T> safe(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    /**
     * Pull-refresh: сначала показываем локальный каталог, затем тянем свежее.
     * Любую сетевую ошибку глотаем — локальные данные уже на экране.
     */
    fun refresh() {
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            _state.update { it.copy(refreshing = true, error = null) }
            val cached = safe { repo.localCatalog() }
            if (cached != null) _state.update { it.copy(products = cached) }
            val fresh = safe { repo.refreshCatalog() }
            // Delivery options are requested only after the catalog fetch succeeded, so an offline
            // refresh makes one network attempt, not two.
            val delivery = if (fresh != null) safe { repo.delivery() } else null
            _state.update {
                // Fields that failed to load keep their previous values, and catalogOnline is true
                // only when the fresh catalog arrived.
                it.copy(products = fresh ?: it.products, delivery = delivery ?: it.delivery, catalogOnline = fresh != null, refreshing = false)
            }
        }
    }

    fun change(product: Product, delta: Int) {
        // Basket edits are ignored while an order or profile save is in flight; repository
        // failures are dropped without any message.
        if (_state.value.busy) return
        viewModelScope.launch { safe { repo.changeQuantity(product.id, delta, product.stock) } }
    }

    fun remove(id: String) {
        if (_state.value.busy) return
        // Removal reuses changeQuantity with a large negative delta and zero stock.
        viewModelScope.launch { safe { repo.changeQuantity(id, -99, 0) } }
    }

    fun loadProfile() = runAction {
        val profile = repo.profile()
        val orders = repo.orders()
        _state.update { it.copy(profile = profile, orders = orders) }
    }

    fun saveProfile(name: String, push: Boolean) = runAction {
        // Opting out is applied locally before the server call, so push stays off even if the save
        // then fails.
        if (!push) PushDevice.optedIn(context, false)
        val saved = repo.profile(Profile(name, push))
        // Local opt-in follows what the server saved, and only when push is configured on the
        // device.
        PushDevice.optedIn(context, saved.pushConsent && PushDevice.configured(context))
        _state.update { it.copy(profile = saved) }
        if (saved.pushConsent && PushDevice.configured(context)) syncPush()
        _state.update { it.copy(savedProfile = true) }
    }

    private suspend fun syncPush() {
        val token = PushDevice.token(context) ?: return
        repo.registerPush(token)
    }

    fun checkout(delivery: String) = runAction {
        val order = repo.checkout(delivery)
        _state.update { it.copy(receipt = order) }
        // Failing to reload orders does not turn a completed checkout into an error. The refresh
        // that follows launches its own job.
        safe { repo.orders() }?.let { orders -> _state.update { it.copy(orders = orders) } }
        refresh()
    }

    fun clearFeedback() {
        _state.update { it.copy(error = null, receipt = null, savedProfile = false) }
    }

    /** Блокируем повторный submit, пока заказ/профиль уже уходит. */
    private fun runAction(block: suspend () -> Unit) {
        // The busy check and set run synchronously on the caller before launching, so a second tap
        // sees busy at once; finally clears it after success, error or cancellation.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null, savedProfile = false) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(e)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Баннеры для категории [category] с сервера; пустой список при любой ошибке —
     * экран калькулятора остаётся рабочим без баннеров.
     */
    suspend fun banners(category: String): List<Banner> = safe { repo.banners(category) } ?: emptyList()

    /**
     * Each call counts one calculation. An offer is due if fewer than 3 were shown today and none
     * was ever shown, the count is a multiple of 5, or an earlier due offer is pending. For
     * example, a stored count of 9 becomes 10, and 10 % 5 == 0 makes it due.
     */
    suspend fun resultOffer(category: String, calculatorSlug: String): Banner? {
        val count = bannerFrequency.getInt("calculations", 0) + 1
        val last = bannerFrequency.getString("shown_on", "").orEmpty()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        val shown = if (last == today) bannerFrequency.getInt("shown", 0) else 0
        val due = shown < 3 && (
            last.isEmpty() ||
                count % 5 == 0 ||
                bannerFrequency.getBoolean("result_due", false)
        )
        // The count and due flag are saved before the network call. If no offer comes back,
        // result_due stays true and the next calculation retries.
        bannerFrequency.edit().putInt("calculations", count).putBoolean("result_due", due).apply()
        if (!due) return null
        val offer = (safe { repo.resultOffers(category, calculatorSlug) } ?: emptyList()).randomOrNull() ?: return null
        // The daily counter and date update only once an offer is actually returned. A new day
        // resets the counter because shown is read as 0 when the stored date differs.
        bannerFrequency.edit().putString("shown_on", today).putInt("shown", shown + 1).remove("result_due").apply()
        return offer
    }

    suspend fun offerThumbnail(banner: Banner): Bitmap? = safe { repo.bannerThumbnail(banner) }

    /** Офферы для главного экрана; null при ошибке. */
    suspend fun homeOffers(): List<Banner>? = safe { repo.homeOffers() }

    /** Отправляет заявку на рекламу; true, если запрос прошёл. */
    suspend fun sendAdInquiry(inquiry: AdInquiry): Boolean = safe { repo.sendInquiry(inquiry) } != null

    /** Отмечает просмотр или клик баннера для статистики в кабинете рекламодателя. */
    fun track(banner: Banner, kind: String) {
        // Трекинг отключён.
        if ("".isEmpty()) return
        viewModelScope.launch { safe { repo.track(banner.id, kind) } }
    }
}
