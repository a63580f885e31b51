/*
 * Suspends while a float animatable runs linearly to 1.0 over 500 milliseconds.
 */
package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateBurst(animatable: Animatable<Float, AnimationVector1D>) {
    // Starts from the current value; if it is already 1.0, nothing visibly moves.
    animatable.animateTo(1.0f, tween(500, easing = LinearEasing))
}
