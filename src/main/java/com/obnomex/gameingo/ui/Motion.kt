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
import kotlin.math.abs
import kotlin.math.sin

/**
 * trigger変化時に回転 + 明度フラッシュを1回再生。
 * trigger == 0 のときは再生しない。
 */
fun Modifier.byteSpin(trigger: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // Key 0 is skipped, so a first composition with 0 stays still. A new key cancels the
        // running effect and starts over.
        if (trigger == 0) return@LaunchedEffect
        // Restart from 0 even if the last run stopped midway or already ended at 1.
        anim.snapTo(0f)
        anim.animateTo(1f, animationSpec = tween(420, easing = FastOutSlowInEasing))
    }
    val t = anim.value
    // 0→1の間で1回転 + 点滅っぽい alpha を加える
    graphicsLayer {
        // A full 360 at t=1 looks the same as 0.
        val rot = if (t in 0f..1f) t * 360f else 0f
        rotationZ = rot
        // Example: t=0.5 gives 1.0; t=0 and t=1 give 0.6.
        val flash = 0.6f + 0.4f * ((1f - (abs(t - 0.5f) * 2f)).coerceAtLeast(0f))
        alpha = flash
        // Example: t=0.5 gives 1.0; both ends give 0.85.
        val s = 0.85f + 0.15f * (1f - abs(t - 0.5f) * 2f).coerceAtLeast(0f)
        scaleX = s; scaleY = s
    }
}

/**
 * trigger変化時に殴られたように小刻みに傾いて揺れる。
 * trigger == 0 のときは再生しない。
 */
fun Modifier.flinch(trigger: Int): Modifier = composed {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        anim.snapTo(0f)
        anim.animateTo(1f, animationSpec = tween(200, easing = LinearEasing))
    }
    val t = anim.value
    // sin(3πt) makes 1.5 swings in 200 ms. The (1-t) factor brings tilt and offset to 0 at the
    // end.
    val sine = kotlin.math.sin(t * Math.PI * 3).toFloat()
    val tilt = (1f - t) * 8f * sine   // 最初は大きく揺れて収束
    val dy = (1f - t) * 3f * sine
    graphicsLayer { rotationZ = tilt; translationY = dy }
}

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

/**
 * 表示時に一度だけ、1.2秒かけて左右に揺れながら収束する。
 */
fun Modifier.winDance(): Modifier = composed {
    val anim = remember { Animatable(0f) }
    // Unit key runs once per entry into composition. No snapTo is needed because the value starts
    // at 0.
    LaunchedEffect(Unit) {
        anim.animateTo(1f, animationSpec = tween(1200, easing = LinearEasing))
    }
    val t = anim.value
    graphicsLayer {
        // sin(6πt) makes three swings, and the result is forced to 0 at the end.
        rotationZ = if (t >= 1f) 0f else (1f - t) * (sin(2f * t * PI.toFloat() * 3f) * 8f)
    }
}
