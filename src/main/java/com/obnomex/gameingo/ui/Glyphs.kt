package com.obnomex.gameingo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.ui.theme.GameColors
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * C++ "code glyphs" that drift behind the worlds — a subtle, living nod to the
 * course. Cheap Canvas text at low alpha; respects reduced motion.
 */
private val GLYPHS = listOf(
    "int {}", "for", "if", "[]", "{}", "&&", "->", "vector<int>",
    "cout", "return 0;", "while", "%", "++", "bool",
)

/** Glyphs + a living horizon: a breathing glow that fades in below the horizon
 *  and rises with scroll, plus a soft radial bloom centered on the horizon. */
@Composable
fun GlyphBackground(modifier: Modifier = Modifier, scrollFraction: Float = 0f, reducedMotion: Boolean = false) {
    // The fixed seed with remember gives the same glyph layout on every launch and across
    // recompositions.
    val drifters = remember {
        val rnd = Random(42)
        // Each of 20 drifters gets size 14–30 sp, speed 0.02–0.06, phase 0–2π and alpha 0.10–0.28.
        List(20) {
            Drifter(
                glyph = GLYPHS[rnd.nextInt(GLYPHS.size)],
                x = rnd.nextFloat(), y = rnd.nextFloat(),
                size = 14f + rnd.nextFloat() * 16f,
                speed = 0.02f + rnd.nextFloat() * 0.04f,
                phase = rnd.nextFloat() * 2f * PI.toFloat(),
                alpha = 0.10f + rnd.nextFloat() * 0.18f,
            )
        }
    }
    val infinite = rememberInfiniteTransition(label = "liveBg")
    // t runs 0 to 1 over 30 s, then jumps back to 0.
    val t by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(30_000, easing = LinearEasing), RepeatMode.Restart), label = "glyphTime")
    // breathe runs 0 to 1 and back over 4 s each way, so glow swings between 0.55 and 0.90.
    val breathe by infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(4_000, easing = LinearEasing), RepeatMode.Reverse), label = "glowBreathe")
    val measurer = rememberTextMeasurer()
    Box(modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Reduced motion freezes glyphs at time 0 and holds the glow at a fixed 0.7 inside the
            // breathing range.
            val time = if (reducedMotion) 0f else t
            val glow = if (reducedMotion) 0.7f else (0.55f + breathe * 0.35f)
            // Clamping keeps the horizon between 0.82h and 0.60h.
            val scroll = scrollFraction.coerceIn(0f, 1f)
            // Horizon lifts slightly with scroll, never fully off.
            drawHorizonGlow(glow, scroll)
            drifters.forEach { d ->
                drawDrifter(d, time, scroll, measurer)
            }
        }
    }
}

/** Vertical glow fade toward the bottom edge + a soft radial bloom around the horizon. */
private fun DrawScope.drawHorizonGlow(glow: Float, scroll: Float) {
    val w = size.width
    val h = size.height
    // Horizon sits low and rises gently with scroll.
    val horizonY = h * (0.82f - 0.22f * scroll)
    // Soft vertical fade starting just above the horizon, brightening toward the bottom edge.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                GameColors.mint.copy(alpha = 0.10f * glow),
                GameColors.mint.copy(alpha = 0.38f * glow),
                GameColors.mint.copy(alpha = 0.55f * glow),
            ),
            startY = horizonY - h * 0.18f, endY = h,
        ),
    )
    // Radial bloom centered on the horizon.
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(
                GameColors.mint.copy(alpha = 0.45f * glow),
                GameColors.mint.copy(alpha = 0.12f * glow),
                Color.Transparent,
            ),
            center = Offset(w * 0.5f, horizonY),
            radius = w * 0.85f,
        ),
    )
}

private fun DrawScope.drawDrifter(d: Drifter, time: Float, scroll: Float, measurer: TextMeasurer) {
    // Gentle horizontal sway + slow rise; scroll pushes slightly for depth.
    val sway = sin(6.28f * time * d.speed + d.phase) * 0.02f
    // Sway is at most ±0.02 of the width, and mod wraps it back into [0, 1).
    val xf = (d.x + sway).mod(1f)
    // y wraps into [0, 1), so glyphs rising past the top re-enter at the bottom. Example: y=0.1,
    // speed=0.04, time=1, scroll=0.5 gives 0.1-0.04-0.175=-0.115, which becomes 0.885.
    val yf = (d.y - d.speed * time - scroll * 0.35f).mod(1f)
    val px = xf * size.width
    val py = yf * size.height
    val style = TextStyle(color = GameColors.mint.copy(alpha = d.alpha), fontSize = d.size.sp)
    val layout = measurer.measure(d.glyph, style)
    drawText(layout, topLeft = Offset(px, py))
}
