/*
 * Plays a timed splash screen: a poster scaled to fit the safe area, with vapor, boiling liquid
 * and bubbles drawn over it in the poster's own 1080×1920 units. One Animatable progress runs from
 * 0 to 1 once visible is true and then calls onFinish, and a tap calls onFinish at once. The same
 * progress drives the screen fade and is read by PosterMotion only at draw time.
 */
package ru.ixvono.distill

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.runtime.withFrameNanos
import kotlin.math.PI
import kotlin.math.sin

/**
 * Length of the single 0-to-1 run of progress; the fade and every motion phase are fractions of
 * it.
 */
private const val INTRO_DURATION_MS = 1_550

@Composable
fun StillIntro(
    visible: Boolean,
    onFinish: () -> Unit,
) {
    val background = colorResource(R.color.intro_background)
    val progress = remember { Animatable(0f) }

    // Keyed on visible, so the effect restarts when it flips; false ends it without animating. If
    // the effect is cancelled mid-animation, animateTo throws and onFinish is skipped.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // Wait for the first frame before starting the animation.
        withFrameNanos {}
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = INTRO_DURATION_MS, easing = LinearEasing),
        )
        onFinish()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Read inside the layer block, so changes redraw only this layer. Alpha stays 1
                // until progress reaches 0.84, then falls linearly: at 0.92 it is 0.08 / 0.16 =
                // 0.5.
                val fadeProgress = progress.value
                val finalFrameProgress = 0.16f
                alpha = ((1f - fadeProgress) / finalFrameProgress).coerceIn(0f, 1f)
            }
            .background(background)
            .clickable(
                interactionSource = null,
                indication = null,
                onClickLabel = "Пропустить заставку",
                onClick = onFinish,
            )
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Fits the poster's aspect inside the padded area: for 400×900 dp, 900 × 0.5625 = 506
        // exceeds 400, so width is 400 and height 711.
        val posterWidth = minOf(maxWidth, maxHeight * (POSTER_WIDTH / POSTER_HEIGHT))
        val posterHeight = posterWidth * (POSTER_HEIGHT / POSTER_WIDTH)
        Box(
            modifier = Modifier.size(posterWidth, posterHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.splash_poster),
                contentDescription = "Калькулятор самогонщика. Всё для винокурения у тебя в кармане. Клуб Пример и Пример Маркет. Проверено Иваном Ивановичем, мастером Клуба Пример и блогером.",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // The box already has the poster's aspect, so the Fit image fills it and drawn poster
            // coordinates line up with the artwork.
            PosterMotion(
                modifier = Modifier.matchParentSize(),
                progress = { progress.value },
            )
        }
    }
}

private const val POSTER_WIDTH = 1_080f

private const val POSTER_HEIGHT = 1_920f

@Composable
private fun PosterMotion(
    modifier: Modifier,
    progress: () -> Float,
) {
    // Glass outline in poster units, built once; drawBoilingLiquid uses it both as clip and as
    // stroke.
    val glass = remember {
        Path().apply {
            moveTo(274f, 1132f)
            cubicTo(335f, 1102f, 506f, 1102f, 568f, 1132f)
            cubicTo(615f, 1156f, 608f, 1241f, 577f, 1295f)
            cubicTo(535f, 1369f, 308f, 1369f, 265f, 1295f)
            cubicTo(234f, 1241f, 227f, 1156f, 274f, 1132f)
            close()
        }
    }

    Canvas(modifier = modifier) {
        val p = progress()
        val horizontal = size.width / POSTER_WIDTH
        val vertical = size.height / POSTER_HEIGHT

        // Pivot at the origin maps poster point (0,0) to the box's top-left corner.
        withTransform(
            transformBlock = { scale(scaleX = horizontal, scaleY = vertical, pivot = Offset.Zero) },
        ) {
            // Rising vapor puffs drawn in poster coordinates.
            repeat(4) { index ->
                val phase = (p * 1.05f + index * 0.22f) % 1f
                // Four puffs share one cycle, offset by 0.22 and wrapped by % 1; each rises 134
                // units and drifts 104 left. At p = 0, index 2 has phase 0.44 and y = 767 − 59 =
                // 708.
                val center = Offset(
                    x = 365f - phase * 104f + sin(phase * 6f + index.toFloat()) * 12f,
                    y = 767f - phase * 134f,
                )
                // Grows from 37 to 87; the sin(phase·π) alpha is 0 at both cycle ends, so the wrap
                // back to 0 is invisible.
                val radius = 37f + phase * 50f
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Vapor.copy(alpha = sin(phase * PI).toFloat() * 0.19f),
                            Color.Transparent,
                        ),
                        center = center,
                        radius = radius,
                    ),
                    radius = radius,
                    center = center,
                )
            }
            drawBoilingLiquid(glass = glass, time = p)
        }
    }
}

private fun DrawScope.drawBoilingLiquid(glass: Path, time: Float) {
    // sin(4πt) makes two full ±9-unit waves over the run; opposite signs on each half make the
    // surface ripple.
    val surfaceWave = sin((4 * time * PI).toFloat()) * 9f
    val surface = Path().apply {
        moveTo(224f, 1192f)
        cubicTo(302f, 1192f + surfaceWave, 345f, 1192f - surfaceWave, 421f, 1192f)
        cubicTo(498f, 1192f + surfaceWave, 545f, 1192f - surfaceWave, 618f, 1192f)
    }
    // Closes the surface down to y 1370, below the glass's lowest point, so after clipping the
    // liquid fills everything under it.
    val liquid = Path().apply {
        addPath(surface)
        lineTo(618f, 1370f)
        lineTo(224f, 1370f)
        close()
    }

    // Fill, liquid and bubbles are all cut to the glass shape, so the wider rectangle and bubble
    // wobble stay inside.
    clipPath(glass, clipOp = ClipOp.Intersect) {
        drawPath(
            path = glass,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0x651D0D08), Color(0xB5361508)),
                startY = 1110f,
                endY = 1350f,
            ),
        )
        drawPath(
            path = liquid,
            brush = Brush.verticalGradient(
                colors = listOf(Color(0x9BFF9C41), Color(0xC27B2D0D)),
                startY = 1192f,
                endY = 1360f,
            ),
        )
        drawPath(surface, color = Amber.copy(alpha = 0.84f), style = Stroke(width = 4f))

        // Nine bubbles with speeds 1.15, 1.37 or 1.59 by index % 3 and starts staggered by 0.31;
        // each rises from 1335 to the surface at 1192. At time 0, index 0 has phase 0 and fade 0,
        // so it is hidden.
        repeat(9) { index ->
            val phase = (time * (1.15f + (index % 3) * 0.22f) + index * 0.31f) % 1f
            val fade = sin(phase * PI).toFloat()
            val radius = 5f + (index % 4) * 2.2f + phase * 4f
            val position = Offset(
                x = 294f + index * 32f + sin(phase * 8f + index) * 14f,
                y = 1335f - phase * 143f,
            )
            drawCircle(Amber.copy(alpha = fade * 0.24f), radius, position)
            drawCircle(BubbleLight.copy(alpha = fade * 0.9f), radius, position, style = Stroke(2.5f))
            drawCircle(BubbleLight.copy(alpha = fade * 0.95f), radius * 0.22f, position - Offset(radius * 0.33f, radius * 0.33f))
        }
    }

    // Drawn after the clip ends so the full stroke width shows; inside the clip half of it would
    // be cut away.
    drawPath(
        path = glass,
        brush = Brush.verticalGradient(
            colors = listOf(BubbleLight.copy(alpha = 0.66f), Amber.copy(alpha = 0.25f)),
            startY = 1110f,
            endY = 1360f,
        ),
        style = Stroke(3.5f),
    )
}

private val Vapor = Color(0xFFD2E7DC)

private val Amber = Color(0xFFFFAE50)

private val BubbleLight = Color(0xFFFFE4B1)
