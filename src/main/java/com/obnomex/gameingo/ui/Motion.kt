package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * trigger変化時に durationMs かけて一度膨らんで戻る。
 * trigger == 0 のときは再生しない。
 */
fun Modifier.punch(trigger: Int, durationMs: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        anim.snapTo(0f)
        anim.animateTo(1f, animationSpec = tween(durationMs, easing = LinearEasing))
    }
    val t = anim.value
    // 途中で最大になり、終点で元の大きさに戻る
    graphicsLayer {
        // Example: t=0.5 gives 1.15; t=0 and t=1 give 1.0.
        val s = 1f + 0.15f * sin(t * PI.toFloat())
        scaleX = s; scaleY = s
    }
}

/**
 * trigger変化時に durationMs かけて左右に揺れる。
 * trigger == 0 のときは再生しない。
 */
fun Modifier.shake(trigger: Int, durationMs: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        anim.snapTo(0f)
        anim.animateTo(1f, animationSpec = tween(durationMs, easing = LinearEasing))
    }
    val t = anim.value
    // 振幅は時間とともに減衰する
    graphicsLayer {
        // sin(6πt) makes three full swings. The 10 px amplitude falls to 0 at t=1.
        translationX = (1f - t) * 10f * sin(t * PI.toFloat() * 6f)
    }
}

/** "Juicy" springs — overshoot + settle for bouncy press/pop feedback. */
fun <T> bouncySpring(): SpringSpec<T> =
    spring(dampingRatio = 0.45f, stiffness = 320f)

/**
 * Springy press feedback (0.97 + bounce back), fires onClick + tap sound.
 * Draws no default indication.
 */
fun Modifier.bouncyClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // The same source feeds both the press state and clickable, so scale follows this element's
    // own presses.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Press uses a quick 80ms tween. Release uses a low-damping spring that overshoots past 1
    // before settling.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = if (pressed) tween(durationMillis = 80)
        else spring(dampingRatio = 0.40f, stiffness = 600f),
        label = "pressScale",
    )
    graphicsLayer(scaleX = scale, scaleY = scale)
        .clickable(interactionSource = interaction, indication = null, enabled = enabled) {
            // The sound plays before onClick, so it still fires if onClick navigates away.
            SoundBank.tap()
            onClick()
        }
}

/** Pop a card in: scale 0.6 → [endScale] with overshoot + fade + optional stagger delay. */
fun Modifier.popIn(delayMs: Int = 0, endScale: Float = 1f): Modifier = composed {
    var visible by remember { mutableStateOf(false) }
    // Runs once, so the stagger delay applies only on first composition.
    LaunchedEffect(Unit) {
        if (delayMs > 0) delay(delayMs.toLong())
        visible = true
    }
    val scale by animateFloatAsState(if (visible) endScale else 0.6f, bouncySpring(), label = "popInScale")
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(180), label = "popInAlpha")
    graphicsLayer(scaleX = scale, scaleY = scale, alpha = alpha)
}

/** Flip a pair in: rotationY from -78° → 0°. */
fun Modifier.flipIn(delayMs: Int = 0): Modifier = composed {
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (delayMs > 0) delay(delayMs.toLong())
        visible = true
    }
    val rotY by animateFloatAsState(
        if (visible) 0f else -78f,
        tween(320, easing = FastOutSlowInEasing),
        label = "flipInRotY",
    )
    graphicsLayer { rotationY = rotY }
}

/**
 * Horizontal shake whenever [trigger] changes (non-zero). Amplitude decays, frequency fast
 * — a quiet "no".
 */
fun Modifier.shake(amplitudeDp: Float, durationMs: Int, trigger: Int): Modifier = composed {
    // Starts at 1 so the first composition, before any trigger, is at rest.
    val anim = remember { Animatable(1f) }
    val ampPx = with(LocalDensity.current) { amplitudeDp.dp.toPx() }
    // Re-runs only when trigger changes value. Repeating the same number does not shake again, and
    // a new number restarts mid-shake from 0.
    LaunchedEffect(trigger) {
        if (trigger == 0) {
            anim.snapTo(1f)
        } else {
            anim.snapTo(0f)
            anim.animateTo(1f, tween(durationMillis = durationMs, easing = LinearEasing))
        }
    }
    val t = anim.value
    // t runs 0 → 1, so sin(t * 40) makes about 6.4 swings (40 / 2π) while the (1 - t) envelope
    // shrinks them linearly. At t >= 1 the offset is set to exactly 0, because sin(40) is not 0
    // and the card would otherwise rest off-center.
    graphicsLayer { translationX = if (t >= 1f) 0f else (1f - t) * (sin(t * 40f) * ampPx) }
}

/** One-shot scale punch (entrance accent) — peaks mid-animation then eases back to 1. */
fun Modifier.punch(amount: Float, durationMs: Int, trigger: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) {
            anim.snapTo(0f)
        } else {
            anim.snapTo(0f)
            anim.animateTo(1f, tween(durationMillis = durationMs, easing = LinearEasing))
        }
    }
    val t = anim.value
    // sin(πt) is 0 at both ends, so scale peaks at t = 0.5. For example, amount 0.1 gives a scale
    // of 1.1.
    val scale = 1f + amount * sin(PI.toFloat() * t)
    graphicsLayer(scaleX = scale, scaleY = scale)
}

/** Idle vertical hover (sin). */
fun Modifier.bob(amplitudeDp: Float, periodMs: Int): Modifier = composed {
    val t = rememberInfiniteTransition(label = "bob")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(periodMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "bobT"
        )
    val ampPx = with(LocalDensity.current) { amplitudeDp.dp.toPx() }
    // sin(2π·1) equals sin(0), so restarting the loop at 0 is seamless.
    graphicsLayer { translationY = sin(2f * PI.toFloat() * t.value) * ampPx }
}

/** Idle gentle rotation (sin, ±angleDeg). */
fun Modifier.rock(angleDeg: Float, periodMs: Int): Modifier = composed {
    val t = rememberInfiniteTransition(label = "rock")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(periodMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "rockT"
        )
    graphicsLayer { rotationZ = sin(2f * PI.toFloat() * t.value) * angleDeg }
}

/**
 * Subtle ongoing scale breath (1 ± amplitude) with a slow sin ease. Defaults are minor
 * (3% scale, ~1.8s period).
 */
fun Modifier.breathe(amplitude: Float = 0.03f, periodMs: Int = 1800): Modifier = composed {
    val t = rememberInfiniteTransition(label = "breathe")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(periodMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "breatheT"
        )
    val scale = 1f + amplitude * sin(2f * PI.toFloat() * t.value)
    graphicsLayer(scaleX = scale, scaleY = scale)
}

/** One-shot byte spin (spin + hop) keyed on [trigger]. */
fun Modifier.byteSpin(trigger: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    val hopPx = with(LocalDensity.current) { 22.dp.toPx() }
    LaunchedEffect(trigger) {
        if (trigger == 0) {
            anim.snapTo(0f)
        } else {
            anim.snapTo(0f)
            anim.animateTo(1f, tween(durationMillis = 760, easing = LinearEasing))
        }
    }
    val t = anim.value
    graphicsLayer {
        // cos(2πt) goes 1 → 0 → -1 → 0 → 1. The content is edge-on at t = 0.25 and 0.75 and
        // mirrored at t = 0.5, which reads as one full spin.
        scaleX = cos(2f * t * PI.toFloat())
        scaleY = 1f + 0.16f * sin(PI.toFloat() * t)
        // The hop peaks at t = 0.5, 22dp up and 16% taller, and returns to 0 at both ends.
        translationY = -hopPx * sin(PI.toFloat() * t)
    }
}

/** Looping win celebration. */
fun Modifier.winDance(): Modifier = composed {
    val t = rememberInfiniteTransition(label = "winDance")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(1200, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "winDanceT"
        )
    graphicsLayer {
        rotationZ = sin(2f * PI.toFloat() * t.value) * 6f
        // sin(4πt) pulses twice per loop while rotation swings once. All three are 0 at t = 0 and
        // 1, so Restart has no visible jump.
        scaleX = 1f + 0.03f * sin(4f * PI.toFloat() * t.value)
        scaleY = 1f + 0.03f * sin(4f * PI.toFloat() * t.value)
    }
}

/** One-shot tap flinch — a quick IN-only ~2% scale dip 1 → 0.98 → 1 (300ms). */
fun Modifier.flinch(trigger: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) {
            anim.snapTo(0f)
        } else {
            anim.snapTo(0f)
            anim.animateTo(1f, tween(durationMillis = 300, easing = LinearEasing))
        }
    }
    val t = anim.value
    // The t >= 1 guard forces an exact rest scale of 1, since the float sin(π) is not exactly 0.
    // The peak is 0.98 at t = 0.5.
    val kick = if (t >= 1f) 0f else sin(PI.toFloat() * t) * 0.02f
    graphicsLayer { scaleX = 1f - kick; scaleY = 1f - kick }
}

/**
 * Number that counts up from 0 to [target] over [durationMs] when it first becomes active
 * (after [delayMs]). Set [run] false to show 0 until it's this number's turn to reveal.
 */
@Composable
fun rememberCountUp(target: Int, durationMs: Int, delayMs: Int = 0, run: Boolean = true): Int {
    val anim = remember { Animatable(0f) }
    // Keyed only on run. Changing target, delayMs or durationMs while run stays true does not
    // restart the count.
    LaunchedEffect(run) {
        // When run is false the current value is kept. Only the initial Animatable(0f) gives the 0
        // shown before the first run.
        if (!run) return@LaunchedEffect
        if (delayMs > 0) delay(delayMs.toLong())
        anim.snapTo(0f)
        anim.animateTo(
            target.toFloat(),
            tween(durationMillis = durationMs, easing = FastOutSlowInEasing)
        )
    }
    // toInt truncates toward zero, so 4.7 shows as 4. target is reached exactly once animateTo
    // finishes.
    return anim.value.toInt()
}

/**
 * One-shot diagonal shine progress (0 → 1) that starts after [delayMs] and runs ~500ms.
 * Returns 0 at rest so `shineSweep(progress)` draws nothing until it fires.
 */
@Composable
fun rememberShineProgress(delayMs: Int): Float {
    val anim = remember { Animatable(0f) }
    // Runs once per entry into composition. After that the value stays at 1, which shineSweep
    // treats as rest.
    LaunchedEffect(Unit) {
        delay(delayMs.toLong())
        anim.animateTo(1f, tween(durationMillis = 500, easing = LinearEasing))
    }
    return anim.value
}

/**
 * Diagonal specular highlight sweep — a white gradient band moving left → right, drawn
 * behind the content. [progress] 0 = off-screen left, 1 = off-screen right; at rest (0 or 1)
 * draws NOTHING so a card shows no permanent ghost shine.
 */
fun Modifier.shineSweep(progress: Float): Modifier = drawBehind {
    if (progress <= 0f || progress >= 1f) return@drawBehind
    val bandW = size.width * 0.35f
    // Sweep the band center from -bandW to width+bandW along x (main diagonal direction).
    val cx = -bandW + (size.width + bandW * 2f) * progress
    // Rotate 20° about the center so it reads as a diagonal sweep.
    withTransform({ rotate(20f, center) }) {
        // The rect is three heights tall, starting one height above, so the rotated band still
        // covers the whole card vertically.
        drawRect(
            brush = Brush.horizontalGradient(
                0.0f to Color.Transparent,
                0.5f to Color.White.copy(alpha = 0.30f),
                1.0f to Color.Transparent,
                startX = cx - bandW / 2f,
                endX = cx + bandW / 2f,
            ),
            topLeft = Offset(cx - bandW / 2f, -size.height),
            size = Size(bandW, size.height * 3f),
        )
    }
}
