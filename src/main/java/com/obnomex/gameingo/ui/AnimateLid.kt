/*
 * Suspends while a float animatable reaches 1.0 in 450 milliseconds along a cubic Bézier curve.
 */
package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

/** Opens the chest lid with an overshooting curve. */
internal suspend fun animateLid(animatable: Animatable<Float, AnimationVector1D>) {
    // A control-point y of 1.56 lifts the curve above 1.0 before it settles.
    animatable.animateTo(1.0f, tween(450, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.0f)))
}
