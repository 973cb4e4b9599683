/*
 * Turns raw ARGB longs into a colour theme for both Compose and web content. It derives extra
 * tones, builds a Material 3 ColorScheme, and writes a JavaScript snippet that applies the same
 * colours as CSS custom properties. The "classic" id gets fixed soft, muted and result-accent
 * colours. Other ids derive them by blending.
 */
package ru.ixvono.distill

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject
import java.util.Locale

class AppPalette(
    val id: String,
    val name: String,
    page: Long,
    panel: Long,
    ink: Long,
    line: Long,
    accent: Long,
    hero: Long,
    beer: Long,
    still: Long,
) {
    val paper = Color(page)
    val surface = Color(panel)
    val text = Color(ink)
    val primary = Color(accent)
    val heroColor = Color(hero)
    /**
     * A paper luminance below 0.2 selects the dark base scheme and the 'dark' CSS colour scheme.
     */
    val dark = paper.luminance() < 0.2f
    /**
     * Accents brighter than 0.45 luminance get near-black text, and darker ones get white, to keep
     * contrast.
     */
    val onPrimary = if (primary.luminance() > 0.45f) Color(0xFF151515) else Color.White
    val soft = when {
        id == "classic" -> Color(0xFFE0EAE1)
        else -> lerp(surface, primary, 0.12f)
    }
    val muted = when {
        id == "classic" -> Color(0xFF4D6257)
        else -> lerp(text, paper, 0.22f)
    }
    private val outline = Color(line)
    private val beerTint = Color(beer)
    private val stillTint = Color(still)
    /**
     * Starts from the default dark or light scheme, so roles not set here keep their Material
     * defaults.
     */
    val scheme: ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = soft,
        onPrimaryContainer = text,
        secondary = primary,
        onSecondary = onPrimary,
        secondaryContainer = soft,
        onSecondaryContainer = text,
        background = paper,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = soft,
        onSurfaceVariant = muted,
        outline = outline,
    )

    fun webThemeScript(): String {
        val values = linkedMapOf(
            "--paper" to paper,
            "--surface" to surface,
            "--card" to surface,
            "--ink" to text,
            "--muted" to muted,
            "--line" to outline,
            "--pine" to primary,
            "--on-pine" to onPrimary,
            "--hero-tone" to heroColor,
            "--beer-tone" to beerTint,
            "--still-tone" to stillTint,
            "--soft" to soft,
            "--result-accent" to when {
                id == "classic" -> Color(0xFFC8F3AE)
                else -> lerp(primary, Color.White, 0.65f)
            },
        )
        // The immediately invoked function keeps its const local, so the script can be injected
        // again without redeclaration errors.
        val js = StringBuilder("(function(){")
        // Styles the #mt-tincture element when the page has one, and the root html element
        // otherwise.
        js.append("const themed=document.querySelector('#mt-tincture')||document.documentElement;")
        // JSONObject.quote escapes the id into a valid JavaScript string literal.
        js.append("themed.dataset.appearance=").append(JSONObject.quote(id)).append(';')
        js.append("themed.style.colorScheme=").append(if (dark) "'dark';" else "'light';")
        for ((key, color) in values) {
            // Masks off alpha, so 0xFF1A2B3C becomes "#1A2B3C".
            val hex = String.format(Locale.ROOT, "#%06X", color.toArgb() and 0xFFFFFF)
            js.append("themed.style.setProperty(")
                .append(JSONObject.quote(key)).append(',')
                .append(JSONObject.quote(hex)).append(");")
        }
        for ((key, color) in mapOf(
            "--hero-rgb" to heroColor,
            "--beer-rgb" to beerTint,
            "--still-rgb" to stillTint,
        )) {
            val argb = color.toArgb()
            // Space-separated channels for CSS rgb() use; 0xFF1A2B3C gives "26 43 60".
            val rgb = "${(argb shr 16) and 255} ${(argb shr 8) and 255} ${argb and 255}"
            js.append("themed.style.setProperty(")
                .append(JSONObject.quote(key)).append(',')
                .append(JSONObject.quote(rgb)).append(");")
        }
        js.append("})();")
        return js.toString()
    }
}
