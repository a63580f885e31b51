/*
 * Draws a two-second burst of confetti rectangles over the whole area. The 84 pieces are built
 * once from a fixed-seed random generator and remembered, so the pattern is the same every time. A
 * linear Animatable drives the time, and each frame places each piece by velocity plus gravity, in
 * fractions of the canvas size, fading it out over its life.
 */
package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.obnomex.gameingo.ui.theme.GameColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Origins and velocities are fractions of the canvas size. Delay and life are in the same time
 * units as t (0..2). Rot is in degrees and spin in degrees per time unit.
 */
private data class CannonPiece(
    val ox: Float,
    val oy: Float,
    val vx: Float,
    val vy: Float,
    val gravity: Float,
    val delay: Float,
    val life: Float,
    val sizeDp: Float,
    val color: Color,
    val rot: Float,
    val spin: Float,
)

@Composable
fun ConfettiCannons(modifier: Modifier = Modifier) {
    val pieces = remember {
        val rnd = Random(11)
        val palette = listOf(GameColors.mint, GameColors.gold, GameColors.green, GameColors.red, Color.White, Color(0xFF7C5CFF))
        buildList {
            // cannons at the bottom corners and halfway up both side edges, firing upward and inward
            val cannons = listOf(Triple(0.02f, 1.02f, 1f), Triple(0.98f, 1.02f, -1f), Triple(-0.02f, 0.55f, 1f), Triple(1.02f, 0.55f, -1f))
            // The dir sign makes left-side cannons push right and right-side cannons push left.
            cannons.forEach { (ox, oy, dir) ->
                repeat(15) {
                    // Up spans 0.55..1.2 and becomes a negative vy, because screen y grows
                    // downward.
                    val up = 0.55f + rnd.nextFloat() * 0.65f
                    add(CannonPiece(ox, oy, dir * (0.08f + rnd.nextFloat() * 0.35f), -up, 1.1f, rnd.nextFloat() * 0.25f, 1.1f + rnd.nextFloat() * 0.6f, 6f + rnd.nextFloat() * 10f, palette[rnd.nextInt(palette.size)], rnd.nextFloat() * 360f, (rnd.nextFloat() - 0.5f) * 720f))
                }
            }
            // a burst from the centre top
            repeat(24) {
                // A uniform angle over the full circle spreads the centre burst in every
                // direction, with weak gravity 0.25.
                val ang = rnd.nextFloat() * 2f * PI.toFloat()
                val sp = 0.22f + rnd.nextFloat() * 0.30f
                add(CannonPiece(0.5f, 0.16f, cos(ang) * sp, sin(ang) * sp, 0.25f, rnd.nextFloat() * 0.15f, 0.7f + rnd.nextFloat() * 0.3f, 5f + rnd.nextFloat() * 8f, palette[rnd.nextInt(palette.size)], rnd.nextFloat() * 360f, (rnd.nextFloat() - 0.5f) * 900f))
            }
        }
    }
    val clock = remember { Animatable(0f) }
    LaunchedEffect(Unit) { clock.animateTo(1f, tween(2000, easing = LinearEasing)) }
    /**
     * Time runs 0..2. The largest delay plus life is 0.25+1.7=1.95, so every piece is gone before
     * the clock stops.
     */
    val t = clock.value * 2f
    val density = LocalDensity.current
    Canvas(modifier.fillMaxSize()) {
        for (p in pieces) {
            val age = t - p.delay
            if (age < 0f || age > p.life) continue
            // k rises from 0 to 1 over the piece's life, and alpha 1-k fades it linearly.
            val k = age / p.life
            val x = (p.ox + p.vx * age) * size.width
            // With oy 0.55, vy -0.8 and age 0.5: 0.55-0.4+0.1375 gives 0.2875 of the height.
            val y = (p.oy + p.vy * age + 0.5f * p.gravity * age * age) * size.height
            val s = with(density) { p.sizeDp.dp.toPx() }
            // Rotation is about the piece's own centre, so spinning does not shift its path.
            withTransform({ rotate(p.rot + p.spin * age, Offset(x, y)) }) {
                // The s-by-s/2 strip is centred on (x, y) through the -s/2 and -s/4 offsets.
                drawRect(
                    color = p.color.copy(alpha = 1f - k),
                    topLeft = Offset(x - s / 2f, y - s / 4f),
                    size = Size(s, s / 2f),
                )
            }
        }
    }
}
