/*
 * Defines a fixed set of color palettes and a dialog for choosing one. Composable color getters
 * such as forest and pine read whichever palette LocalAppPalette provides, so UI colors follow
 * that value. AppearanceDialog reads the same local, lists every entry of appPalettes, and reports
 * a tap through onSelect. The dialog keeps no state of its own, so the caller must provide the
 * chosen palette for the change to show.
 */
package ru.ixvono.distill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Order matters: the first entry is the default for LocalAppPalette, and the dialog lists the
 * palettes in this order. Selection is matched by id, so two entries sharing an id would both show
 * the check mark.
 */
val appPalettes = listOf(
    AppPalette("classic", "Классика", 0xFFF6F3EA, 0xFFFFFDF7, 0xFF142B26, 0xFFDBE2D9, 0xFF255B4B, 0xFF142B26, 0xFF57381D, 0xFF234640),
    AppPalette("copper", "Медная кора", 0xFFF7EEE4, 0xFFFFF9F2, 0xFF332623, 0xFFDECEC0, 0xFFA2391D, 0xFF71301E, 0xFF75311A, 0xFF45333A),
    AppPalette("amber", "Янтарный бар", 0xFFF7EEEA, 0xFFFFFBF8, 0xFF352823, 0xFFE4CFC4, 0xFF93421D, 0xFF515956, 0xFF743B22, 0xFF4B4747),
    AppPalette("graphite", "Графит и огонь", 0xFF1C1C1D, 0xFF282A2C, 0xFFF8EEE7, 0xFF585B62, 0xFFFF8B64, 0xFF343840, 0xFF6E291C, 0xFF343843),
    AppPalette("teal", "Бирюза и апельсин", 0xFFEDF7F6, 0xFFFFFFFF, 0xFF103741, 0xFFBDD9D5, 0xFFAB3C16, 0xFF064556, 0xFF873721, 0xFF064352),
    AppPalette("formal", "Строгая", 0xFFEEF1F4, 0xFFFFFFFF, 0xFF222A37, 0xFFC8CED8, 0xFF324E74, 0xFF303D51, 0xFF543B38, 0xFF344559),
    AppPalette("sage", "Тихий шалфей", 0xFFEDF0E6, 0xFFFCFDF6, 0xFF26352B, 0xFFC9D1C1, 0xFF3E5E49, 0xFF3C5548, 0xFF514533, 0xFF3A5648),
    AppPalette("sand", "Тёплый песок", 0xFFF6F0DF, 0xFFFFFAF1, 0xFF3C3024, 0xFFDACEB2, 0xFF74501B, 0xFF57452E, 0xFF69471F, 0xFF514032),
    AppPalette("indigo", "Ночной индиго", 0xFF171D2A, 0xFF212A3A, 0xFFF0F2FA, 0xFF505E77, 0xFFB7C9FF, 0xFF2C395A, 0xFF63412E, 0xFF2C3E65),
    AppPalette("contrast", "Контрастная", 0xFFFFFFFF, 0xFFF7F7F7, 0xFF111111, 0xFF858585, 0xFF1644AE, 0xFF111E41, 0xFF563000, 0xFF172441)
)

/**
 * With no provider above it, reads fall back to the "classic" entry. A static local does not track
 * individual reads, so providing a new palette recomposes the whole subtree beneath the provider.
 */
val LocalAppPalette = staticCompositionLocalOf { appPalettes.first() }

val copper = Color(0xFFF0AE68)
/**
 * These getters read the composition local, so they work only inside composition. copper above is
 * fixed and ignores the palette.
 */
val forest: Color
    @Composable get() = LocalAppPalette.current.text
val pine: Color
    @Composable get() = LocalAppPalette.current.primary
val paper: Color
    @Composable get() = LocalAppPalette.current.paper
val cardWhite: Color
    @Composable get() = LocalAppPalette.current.surface
val softPine: Color
    @Composable get() = LocalAppPalette.current.soft
val muted: Color
    @Composable get() = LocalAppPalette.current.muted
val heroColor: Color
    @Composable get() = LocalAppPalette.current.heroColor

@Composable
fun AppearanceDialog(onSelect: (AppPalette) -> Unit, onClose: () -> Unit) {
    // This is read once per composition, so the check mark shows the palette provided above the
    // dialog. A tapped row moves the mark only after the caller provides that palette and the
    // dialog recomposes.
    val current = LocalAppPalette.current
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Готово", color = pine) } },
        title = { Text("Оформление", color = forest) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                appPalettes.forEach { palette ->
                    val isSelected = palette.id == current.id
                    // A tap only calls onSelect and leaves the dialog open. Only the confirm
                    // button or a dismissal calls onClose.
                    TextButton(
                        onClick = { onSelect(palette) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Each row shows three 14dp circular swatches with a 4dp gap,
                            // previewing the palette before it is applied.
                            listOf(palette.heroColor, palette.primary, palette.paper).forEach { color ->
                                Box(Modifier.padding(end = 4.dp).size(14.dp).background(color, CircleShape))
                            }
                            // weight(1f) lets the name take the remaining width, which pushes the
                            // check mark to the row's right edge.
                            Text(palette.name, color = forest, modifier = Modifier.weight(1f).padding(start = 6.dp))
                            if (isSelected) Text("✓", color = pine)
                        }
                    }
                }
            }
        }
    )
}
