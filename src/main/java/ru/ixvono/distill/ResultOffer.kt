/*
 * Shows a swipeable store-offer card for a banner, or a placeholder that offers the ad space when
 * the banner is null, and a full-screen dialog that hosts OnlineStore at a given path. The card
 * loads its thumbnail in the background through model.offerThumbnail and hands both user actions
 * back to the caller through dismiss and open. storeSection picks the path for the catalog: the
 * banner's own path if it fits a fixed pattern, otherwise the main catalog.
 */
package ru.ixvono.distill

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.ixvono.data.Banner

/**
 * The whole string must match: "/catalog/" followed by zero to two segments of lowercase Latin
 * letters, digits, underscores or hyphens, each ending in a slash. For example, "/catalog/grills/"
 * matches, while "/catalog/grills" (no trailing slash) and "/catalog/a/b/c/" (three segments) fall
 * back to StorePage.CATALOG.path.
 */
private val CATALOG_PATH = Regex("/catalog/(?:[a-z0-9_-]+/){0,2}")

/** Путь каталога из баннера, если он подходит под шаблон, иначе основной каталог. */
fun Banner.storeSection(): String =
    catalogPath?.takeIf(CATALOG_PATH::matches) ?: StorePage.CATALOG.path

/**
 * Draws the offer card, or with a null banner the free-space placeholder. dismiss is called by a
 * swipe in either direction and by the ✕ button. open is called by the action button.
 */
@Composable
fun ResultOfferCard(
    banner: Banner?,
    model: MainModel,
    dismiss: () -> Unit,
    open: () -> Unit,
) {
    val state = rememberSwipeToDismissBoxState()
    // Keyed on the banner's product id, image URL and image flag, so the thumbnail reloads only
    // when one of them changes. A null banner or one with hasImage false sets the value to null,
    // and then no image is drawn.
    val thumbnail by produceState<Bitmap?>(null, banner?.productId, banner?.imageUrl, banner?.hasImage) {
        value = banner
            ?.takeIf { it.hasImage }
            ?.let { model.offerThumbnail(it) }
    }
    // Смахивание карточки в любую сторону закрывает её.
    LaunchedEffect(state.currentValue) {
        // The effect restarts only when currentValue changes, so dismiss runs once per change.
        // Nothing here puts the state back to Settled.
        if (state.currentValue != SwipeToDismissBoxValue.Settled) dismiss()
    }
    // The background content is empty, so nothing shows behind the card while it is dragged.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {},
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(16.dp),
            color = softPine.copy(alpha = 0.88f),
            contentColor = forest,
            shadowElevation = 2.dp,
        ) {
            Column(Modifier.padding(start = 10.dp, top = 9.dp, end = 10.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Until the thumbnail is ready, or when there is none, the row holds only the
                    // text, which then takes the full width.
                    thumbnail?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(54.dp).clip(RoundedCornerShape(8.dp)).background(Color.White),
                        )
                    }
                    // Weight 1 gives the text column all the width left after the 54 dp thumbnail
                    // and the 10 dp spacing.
                    Column(Modifier.weight(1f)) {
                        // The eyebrow, title, body and button label all switch together on whether
                        // a banner is present.
                        Eyebrow(if (banner == null) "СВОБОДНОЕ МЕСТО" else "ПРЕДЛОЖЕНИЕ МАГАЗИНА")
                        Text(
                            banner?.title ?: "Здесь может быть ваша реклама",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            banner?.body ?: "Связаться с оператором",
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Calls the same dismiss as a swipe, so the caller handles both ways of
                    // closing the card alike.
                    TextButton(
                        onClick = dismiss,
                    ) {
                        Text("✕", fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                    // One open callback serves both the placeholder's "Написать" and the banner's
                    // "К товару". The caller decides what each case opens.
                    TextButton(
                        onClick = open,
                    ) {
                        Text(
                            if (banner == null) "Написать" else "К товару",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Полноэкранный просмотр страницы магазина в диалоге.
 */
@Composable
fun ResultOfferCatalog(
    path: String,
    backLabel: String = "← К расчёту",
    title: String = "Магазин «Жаровня»",
    dismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = paper) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = dismiss) { Text(backLabel) }
                    Text(title, style = MaterialTheme.typography.titleSmall)
                }
                // Weight 1 gives the store view all the height below the header row. It gets the
                // same dismiss as the back button and the dialog's dismiss request.
                OnlineStore(path, Modifier.fillMaxWidth().weight(1f), dismiss)
            }
        }
    }
}
