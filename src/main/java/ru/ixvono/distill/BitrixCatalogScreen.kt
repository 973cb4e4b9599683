/*
 * Shows a remote shop catalog as a Compose screen where the user browses sections, searches, pages
 * through results and opens one product. Section, search text, page number and selected product
 * code are saveable state. Two produceState loaders re-run when those values change, holding null
 * while loading and then a Result. The LazyColumn draws either the product detail or the catalog
 * page from those results. The retry buttons bump reloadToken to restart both loaders, and back
 * presses unwind state in a fixed order before onExit is called.
 */
package ru.ixvono.distill

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import ru.ixvono.data.BitrixCatalog
import ru.ixvono.data.BitrixCatalogPage
import ru.ixvono.data.BitrixProduct

@Composable
fun BitrixCatalogScreen(modifier: Modifier, onExit: () -> Unit) {
    // Kept across recompositions only, so every loader and retry uses the same catalog instance.
    val catalog = remember { BitrixCatalog("https://shop.example") }
    var sectionCode by rememberSaveable { mutableStateOf("") }
    var searchText by rememberSaveable { mutableStateOf("") }
    var selectedProductCode by rememberSaveable { mutableStateOf("") }
    var pageNumber by rememberSaveable { mutableIntStateOf(1) }
    // Only changes to its value matter, because it is a key of both loaders. Incrementing it
    // repeats the same request without touching the user's state.
    var reloadToken by remember { mutableIntStateOf(0) }

    // Steps back through product, page and filters before leaving the screen.
    val goBack: () -> Unit = {
        when {
            // The order sets the back path: with a product open on page 3, presses close the
            // product, go to page 2 and then page 1, clear the filters, and only then exit.
            selectedProductCode.isNotEmpty() -> selectedProductCode = ""
            pageNumber > 1 -> pageNumber -= 1
            // The page number is already 1 here, so clearing the filters needs no page reset.
            sectionCode.isNotEmpty() || searchText.isNotEmpty() -> {
                sectionCode = ""
                searchText = ""
            }
            else -> onExit()
        }
    }

    BackHandler(onBack = goBack)

    // A change to any key cancels the running block and starts a new one. A keystroke during the
    // 300 ms delay therefore drops the pending query, which is what makes the delay a debounce.
    val pageResult by produceState<Result<BitrixCatalogPage>?>(
        initialValue = null,
        sectionCode,
        searchText,
        pageNumber,
        reloadToken,
    ) {
        // Clearing first shows the loading text instead of the previous page's data while the new
        // query runs.
        value = null
        // Debounce typing before querying the catalog.
        if (searchText.isNotBlank()) delay(300)
        // The query is trimmed but the key is not, so typing a trailing space still triggers a new
        // request with the same text.
        value = catalogResult {
            catalog.page(
                sectionCode,
                searchText.trim(),
                pageNumber,
            )
        }
    }
    val productResult by produceState<Result<BitrixProduct>?>(
        initialValue = null,
        selectedProductCode,
        reloadToken,
    ) {
        value = null
        if (selectedProductCode.isNotEmpty()) {
            // A null product becomes an IllegalStateException, which catalogResult turns into a
            // failure, so the error card is shown.
            value = catalogResult { checkNotNull(catalog.product(selectedProductCode)) }
        }
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (selectedProductCode.isNotEmpty()) {
            item {
                TextButton(onClick = goBack) { Text("Назад к каталогу") }
            }
            val product = productResult?.getOrNull()
            when {
                // A null result means loading, while a failed result leaves product null and shows
                // the retry card.
                productResult == null -> item { Text("Загружаем товар") }
                product == null -> item {
                    CatalogError(
                        retry = { reloadToken += 1 },
                    )
                }
                else -> item {
                    Heading(product.name, product.offerLabel())
                    product.description?.takeIf(String::isNotBlank)?.let { Text(it) }
                }
            }
            // Ends the list builder so that no catalog items appear under the product detail.
            return@LazyColumn
        }

        val page = pageResult?.getOrNull()
        item {
            // Falls back to the shop title while loading, on failure, or when the page has no
            // section.
            Heading(page?.section?.name ?: "Магазин", "Каталог Примершоп")
            if (sectionCode.isNotEmpty()) {
                TextButton(
                    onClick = {
                        sectionCode = ""
                        pageNumber = 1
                    },
                ) { Text("Ко всем товарам") }
            }
            // Input is capped at 100 characters, and every edit returns to page 1.
            OutlinedTextField(
                value = searchText,
                onValueChange = {
                    searchText = it.take(100)
                    pageNumber = 1
                },
                label = { Text("Поиск товаров") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        when {
            pageResult == null -> item { Text("Загружаем каталог") }
            page == null -> item { CatalogError(retry = { reloadToken += 1 }) }
            else -> {
                // The prefixes keep section and product keys distinct inside the one list.
                items(page.sections, key = { "section:" + it.code }) { section ->
                    Tile(
                        section.name,
                        "Категория",
                        "›",
                    ) {
                        sectionCode = section.code
                        pageNumber = 1
                    }
                }
                // Items are keyed by id, but opening a product stores its code, which is what the
                // product loader queries.
                items(page.products, key = { "product:" + it.id }) { catalogProduct ->
                    Tile(
                        catalogProduct.name,
                        catalogProduct.offerLabel(),
                        "›",
                    ) {
                        selectedProductCode = catalogProduct.code
                    }
                }
                if (page.products.isEmpty() && page.sections.isEmpty()) {
                    item { Text("По этому запросу товаров не найдено") }
                }
                // The pager appears only when there is a previous page or the server reports a
                // next one.
                if (pageNumber > 1 || page.nextPage != null) {
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(
                                onClick = { pageNumber -= 1 },
                                enabled = pageNumber > 1,
                            ) { Text("Назад") }
                            // The next page number comes from the server's response instead of
                            // pageNumber + 1.
                            page.nextPage?.let { next ->
                                TextButton(onClick = { pageNumber = next }) { Text("Ещё товары") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogError(retry: () -> Unit) {
    InfoCard(
        "Каталог временно недоступен",
        "Проверьте подключение и попробуйте ещё раз.",
    ) {
        TextButton(onClick = retry) { Text("Повторить") }
    }
}

/**
 * The price and availability are joined when both are present. For example, price "990 ₽" with
 * available true gives "990 ₽ · В наличии". A null price leaves only the availability text.
 */
internal fun BitrixProduct.offerLabel(): String =
    listOfNotNull(
        priceLabel,
        when (available) {
            true -> "В наличии"
            false -> "Нет в наличии"
            null -> "Наличие уточняется"
        },
    ).joinToString(separator = " · ")

/**
 * Cancellation is rethrown so that a loader cancelled by a key change stops instead of storing a
 * failure. On the JVM, coroutine cancellation uses this exception type, and every other Exception
 * becomes Result.failure.
 */
private suspend fun <T> catalogResult(load: suspend () -> T): Result<T> =
    try {
        Result.success(load())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        Result.failure(cause)
    }
