/*
 * Immutable record of a glyph with position, size, speed, phase and alpha.
 */
package com.obnomex.gameingo.ui

internal data class Drifter(
    val glyph: String,
    val x: Float,
    val y: Float,
    val size: Float,
    val speed: Float,
    val phase: Float,
    val alpha: Float,
)
