package com.obnomex.gameingo.ui

import androidx.compose.ui.graphics.Color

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
