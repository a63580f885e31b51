/*
 * Suspends while a float animatable sweeps linearly to 1.0 over 900 milliseconds.
 */
package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateGemClock(animatable: Animatable<Float, AnimationVector1D>) {
    // With linear easing and a start at 0, the value reaches 0.5 at 450 ms.
    animatable.animateTo(1.0f, tween(900, easing = LinearEasing))
}
