/*
 * Renders the store part of the app as Compose screens: a searchable, category-filtered catalog, a
 * product page, a basket with delivery choice and checkout, a profile with order history, and an
 * article list with a reader. Each screen reads a shared StoreState and sends actions either
 * through MainModel or through navigation callbacks passed in by the caller. Prices arrive as
 * whole minor units (kopecks) and are turned into rouble text by the money helper. The offline
 * memos live in a local list, which ArticleScreen searches after it has checked two reserved ids.
 */
package ru.ixvono.distill

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.AssistChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixvono.data.BasketEntry
import ru.ixvono.data.Order
import ru.ixvono.data.Product
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Offline memos shown under the memo heading of Articles and found by id in ArticleScreen; an id
 * of "enzymes" or "mash-acidity" would never reach this list, because ArticleScreen routes those
 * ids first.
 */
@Suppress("SpellCheckingInspection")
private val articles = listOf(
    Article(
        "notes",
        "Журнал расчётов",
        "Практика · 2 мин",
        "Записывайте объём, крепость и температуру замера рядом с результатом расчёта. Это поможет сравнить результаты и заметить, когда показания изменились из-за условий измерения.\n\nСохраняйте отдельно то, что вы измерили, и то, что рассчитало приложение. Приближённый расчёт не заменяет измерение.",
    ),
    Article(
        "meter",
        "Как читать шкалу ареометра",
        "Оборудование · 2 мин",
        "Сначала проверьте назначение прибора и температуру калибровки, указанную в паспорте. Ареометр должен свободно плавать в пробе и не касаться стенок цилиндра.\n\nСнимайте показание по мениску так, как указано для вашей модели. Если жидкость содержит сахар или другие растворённые вещества, спиртомер для водно-спиртовой смеси не покажет достоверную крепость.",
    ),
    Article(
        "brew",
        "Карточка рецепта пива",
        "Пивоварение · шаблон",
        "Запишите стиль, объём партии, состав засыпи, график внесения хмеля и штамм дрожжей. Добавьте исходные и конечные показания плотности.\n\nПосле дегустации сохраните заметки о вкусе и одно изменение, которое хотите проверить в следующей партии."
    )
)

/**
 * Treats minor as kopecks with scale 2, so 12345 becomes 123.45 and is formatted as roubles in the
 * ru-RU locale.
 */
private fun money(minor: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("ru-RU")).apply {
        currency = Currency.getInstance("RUB")
        // Whole-rouble amounts drop the fraction, so 15000 prints as 150 roubles with no decimals,
        // while 12345 keeps the RUB default of two digits.
        if (minor % 100 == 0L) minimumFractionDigits = 0
    }.format(BigDecimal.valueOf(minor, 2))

/**
 * Query and category survive recreation through rememberSaveable; the category list is rebuilt
 * from the current products on every recomposition, sorted and deduplicated, with "Все" always
 * first.
 */
@Composable
fun StoreScreen(
    state: StoreState,
    refresh: () -> Unit,
    openProduct: (String) -> Unit
) {
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("Все") }
    val categories = listOf("Все") + state.products.map { it.category }.distinct().sorted()
    Heading("Магазин", "Вектор · демонстрационный каталог")
    // The refresh bar takes priority, so the offline card only appears once no refresh is running.
    when {
        state.refreshing -> LinearProgressIndicator(Modifier.fillMaxWidth())
        !state.catalogOnline -> InfoCard(
            "Демо-каталог офлайн",
            "Цены и остатки здесь демонстрационные. Для заказа подключите демо-сервер."
        ) {
            TextButton(onClick = refresh) { Text("Проверить снова") }
        }
    }
    // An edit that would make the query longer than 100 characters is rejected whole rather than
    // truncated; the query is trimmed only when matching.
    OutlinedTextField(query, { if (it.length <= 100) query = it }, Modifier.fillMaxWidth(),
        label = { Text("Поиск по названию или артикулу") }, leadingIcon = { Text("⌕") }, singleLine = true)
    Categories(categories, category) { category = it }
    // A selected category that is no longer in the list does not filter anything
    val visible = state.products.filter {
        (category !in categories || category == "Все" || it.category == category) &&
            (query.isBlank() || it.name.contains(query.trim(), true) || it.sku.contains(query.trim(), true))
    }
    // While refreshing, the empty-result card is held back and the progress bar is shown without
    // it.
    if (visible.isEmpty() && !state.refreshing) {
        InfoCard("Ничего не найдено", "Попробуйте другое название или выберите все категории.")
    }
    // Caption example: category "Спирт", priceMinor 9900 and stock 0 give "Спирт · 99 ₽ · Нет в
    // наличии".
    for (product in visible) {
        Tile(
            title = product.name,
            caption =
                "${product.category} · ${money(product.priceMinor)} · " +
                    if (product.stock > 0) "В наличии" else "Нет в наличии",
            mark = product.mark,
            onClick = { openProduct(product.id) }
        )
    }
}

/**
 * quantity is how many of this product the basket already holds; add is called once per tap, and
 * the button below decides whether another unit may be added.
 */
@Composable
fun ProductScreen(product: Product, quantity: Int, add: () -> Unit) {
    Eyebrow("ДЕМО-КАТАЛОГ  /  ${product.sku}")
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = heroColor,
        contentColor = copper
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 105.dp).padding(19.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            Text(product.category, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(product.mark, fontSize = 42.sp, fontWeight = FontWeight.Black)
        }
    }
    Heading(product.name, product.description)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(money(product.priceMinor), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The struck-through old price is shown whenever one exists, but the discount chip only
        // appears when the old price is higher.
        product.oldPriceMinor?.let { old ->
            Text(money(old), color = muted, textDecoration = TextDecoration.LineThrough)
            if (old > product.priceMinor) {
                AssistChip(onClick = {}, label = {
                    Text("−${(old - product.priceMinor) * 100 / old}%")
                })
            }
        }
    }
    Text(
        if (product.stock > 0) "Демо-остаток: ${product.stock} шт." else "Нет в наличии",
        color = muted
    )
    // Adding stays enabled while quantity is below both stock and 99; stock 150 caps it at 99, and
    // stock 0 disables it outright.
    Button(
        onClick = add,
        modifier = Modifier.fillMaxWidth(),
        enabled = quantity < minOf(product.stock, 99)
    ) {
        Text(if (quantity > 0) "Добавить ещё · в корзине $quantity" else "В корзину")
    }
}

/**
 * Derives everything from the basket entries and the product list. Entries whose product is gone
 * count 0 toward the subtotal. They also make stockReady false, because their stock is read as 0,
 * which is below any positive quantity.
 */
@Composable
fun BasketScreen(
    state: StoreState,
    basket: List<BasketEntry>,
    model: MainModel,
    store: () -> Unit
) {
    var deliveryId by rememberSaveable { mutableStateOf("pickup") }
    // Falls back to the first delivery option when the saved id, "pickup" by default, is not
    // offered; the result is null only when no options are loaded.
    val delivery = state.delivery.firstOrNull { it.id == deliveryId } ?: state.delivery.firstOrNull()
    val products = state.products.associateBy { it.id }
    val subtotal = basket.sumOf { entry -> (products[entry.productId]?.priceMinor ?: 0L) * entry.quantity }
    val stockReady = basket.isNotEmpty() && basket.all { entry -> (products[entry.productId]?.stock ?: 0) >= entry.quantity }
    Heading("Корзина", "Демо-заказ · оплата имитируется")
    Feedback(state)
    // The receipt is shown before the empty-basket check, so it stays visible after checkout even
    // when the basket is empty.
    state.receipt?.let { receipt ->
        InfoCard(
            "Демо-заказ оформлен",
            "${money(receipt.totalMinor)} · №${receipt.id.take(8)}. Средства не списаны. Заказ есть в истории профиля."
        )
    }
    if (basket.isEmpty()) {
        InfoCard("Корзина пуста", "Добавьте товары из демонстрационного каталога.") {
            TextButton(onClick = store) { Text("В каталог") }
        }
        // An early return for an empty basket skips the stock refresh, the delivery options and
        // the total.
        return
    }
    TextButton(
        onClick = { model.refresh() },
        enabled = !state.busy && !state.refreshing
    ) {
        Text("Проверить остатки")
    }
    for (entry in basket) {
        val product = products[entry.productId]
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardWhite)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(product?.name ?: "Товар больше не доступен", fontWeight = FontWeight.SemiBold)
                if (product != null) {
                    // Line total for this entry: priceMinor 4500 × quantity 3 = 13500, shown as
                    // 135 roubles.
                    Text(money(product.priceMinor * entry.quantity))
                    // The "Доступно" warning appears when the basket holds more than the current
                    // stock, which also keeps checkout disabled through stockReady.
                    if (product.stock < entry.quantity) {
                        Text("Доступно: ${product.stock} шт.", color = MaterialTheme.colorScheme.error)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(
                            onClick = { model.change(product, -1) },
                            enabled = !state.busy
                        ) { Text("−") }
                        Text(entry.quantity.toString(), Modifier.padding(horizontal = 14.dp))
                        OutlinedButton(
                            onClick = { model.change(product, 1) },
                            enabled = !state.busy && entry.quantity < minOf(product.stock, 99)
                        ) { Text("+") }
                    }
                } else {
                    // A product missing from the catalog cannot have its quantity changed; the
                    // only action is to remove it by id.
                    TextButton(
                        onClick = { model.remove(entry.productId) },
                        enabled = !state.busy
                    ) { Text("Удалить из корзины") }
                }
            }
        }
    }
    Eyebrow("ПОЛУЧЕНИЕ")
    // With no delivery options, delivery is null and checkout stays disabled until a refresh loads
    // them.
    if (state.delivery.isEmpty()) {
        InfoCard(
            "Сервер нужен для оформления",
            "Корзина сохранена на устройстве. После подключения обновите данные."
        ) {
            TextButton(onClick = { model.refresh() }, enabled = !state.refreshing) {
                Text("Подключиться")
            }
        }
    }
    for (item in state.delivery) {
        // Selection is compared against the resolved delivery, not deliveryId, so the fallback
        // first option shows as selected even though the saved id is still "pickup".
        val selected = item.id == delivery?.id
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected,
                    !state.busy,
                    Role.RadioButton
                ) { deliveryId = item.id }
                .padding(vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row's selectable modifier handles the click and the radio role, so the
            // RadioButton itself has no onClick.
            RadioButton(selected, onClick = null)
            Text(item.label, Modifier.weight(1f).padding(start = 10.dp))
            Text(
                if (item.priceMinor == 0L) "Бесплатно" else money(item.priceMinor),
                color = muted
            )
        }
    }
    Surface(shape = RoundedCornerShape(18.dp), color = heroColor, contentColor = Color.White) {
        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(
                    "Предварительный итог",
                    Modifier.weight(1f),
                    color = Color(0xFFE0EAE1)
                )
                // Preliminary total = subtotal + delivery price: 2 × 45000 + 30000 = 120000, shown
                // as 1200 roubles.
                Text(money(subtotal + (delivery?.priceMinor ?: 0L)), fontWeight = FontWeight.Bold)
            }
            Button(
                onClick = { delivery?.let { model.checkout(it.id) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && stockReady && delivery != null,
                colors = ButtonDefaults.buttonColors(containerColor = copper, contentColor = heroColor)
            ) {
                Text("Оформить демо-заказ")
            }
        }
    }
}

/**
 * name and push are keyed on the stored profile values, so when the model delivers a new name or
 * consent, any local edit is replaced by that value.
 */
@Composable
fun ProfileScreen(state: StoreState, model: MainModel) {
    val context = LocalContext.current
    val pushAvailable = PushDevice.configured(context)
    var name by rememberSaveable(state.profile.name) { mutableStateOf(state.profile.name) }
    var push by rememberSaveable(state.profile.pushConsent) { mutableStateOf(state.profile.pushConsent) }
    var asked by rememberSaveable { mutableStateOf(false) }
    // After a permission request, denial turns push off, and the profile is then saved with the
    // trimmed name and the granted result as consent.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted -> asked = !granted; if (!granted) push = false
        model.saveProfile(name.trim(), granted)
    }
    Heading("Профиль", "Гостевой демо-профиль · история этого устройства")
    Feedback(state)
    OutlinedTextField(
        name,
        { if (it.length <= 80) name = it },
        Modifier.fillMaxWidth(),
        label = { Text("Имя для демо-заказов") },
        singleLine = true
    )
    Button(
        onClick = { model.saveProfile(name.trim(), push) },
        enabled = !state.busy && name.isNotBlank()
    ) {
        Text("Сохранить имя")
    }
    if (state.savedProfile) Text("Настройки сохранены", color = pine)
    Eyebrow("ИСТОРИЯ ПОКУПОК")
    // The empty-history message is held back while busy, so it does not appear while orders are
    // still loading.
    if (state.orders.isEmpty() && !state.busy) Text("Демо-заказов пока нет.", color = muted)
    for (order in state.orders) {
        OrderCard(order)
    }
    TextButton(
        onClick = { model.loadProfile() },
        enabled = !state.busy
    ) {
        Text("Обновить историю")
    }
}

/**
 * Shows the first eight characters of the order id and the first ten of createdAt; only the status
 * "demo_paid" gets a friendly label, and any other status is printed as is.
 */
@Composable
private fun OrderCard(order: Order) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardWhite)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                "Заказ №${order.id.take(8)} · ${order.createdAt.take(10)}",
                fontWeight = FontWeight.SemiBold
            )
            order.items.forEach { line -> Text("${line.name} × ${line.quantity}", color = muted) }
            Text("Итого: ${money(order.totalMinor)}", fontWeight = FontWeight.Bold)
            Text(
                if (order.status == "demo_paid") "Демо-оплата подтверждена"
                else "Статус: ${order.status}",
                color = pine
            )
        }
    }
}

/**
 * Two fixed guide tiles open by reserved ids, then the published list uses its own callback, and
 * the offline memos are numbered from their list position as 01, 02, 03.
 */
@Composable
fun Articles(
    open: (String) -> Unit,
    openPublished: (String) -> Unit
) {
    Heading("Рецепты и статьи", "Свежие публикации блога «Вектор»")
    Tile(
        "Справочник по ферментам",
        "Осахаривание зерна и выбор ферментов для виски",
        "А/Г"
    ) { open("enzymes") }
    Tile(
        "Кислотность и брожение",
        "pH зерновой, фруктовой и сахарной браги",
        "pH"
    ) { open("mash-acidity") }
    PublishedArticleList(openPublished)
    Eyebrow("ПАМЯТКИ БЕЗ ИНТЕРНЕТА")
    articles.forEachIndexed { index, article ->
        Tile(article.title, article.caption, "0${index + 1}") { open(article.id) }
    }
}

/**
 * The reserved ids go to their dedicated guides; any other id is looked up in the local memos, and
 * an unknown id renders nothing.
 */
@Composable
fun ArticleScreen(id: String) {
    if (id == "mash-acidity") {
        MashAcidityGuideScreen()
        return
    }
    if (id == "enzymes") {
        EnzymeGuideScreen()
        return
    }
    val article = articles.find { it.id == id } ?: return
    Eyebrow("БИБЛИОТЕКА")
    Heading(article.title, article.caption)
    Text(article.body, lineHeight = 25.sp, style = MaterialTheme.typography.bodyLarge)
}
