package com.obnomex.gameingo.ui.theme

import androidx.compose.ui.graphics.Color

/** App palette: deep forest greens with mint and gold accents; glass fills scale with a frost level. */
object GameColors {
    /**
     * Base greens of the palette: forest is the brightest, then cardSolid, then panel.
     */
    val forest = Color(0xFF16502B)
    val panel = Color(0xFF12291C)
    val cardSolid = Color(0xFF172E23)

    val mint = Color(0xFF2EE6A8)
    val mintDim = Color(0xFF1FBF8A)
    val gold = Color(0xFFFFC94D)
    val textMain = Color(0xFFFFFFFF)
    val textDim = Color(0xFF9DB8A6)
    val red = Color(0xFFFF5A5A)

    val green = Color(0xFF3EDD7A)
    val locked = Color(0xFF5A6B60)

    /**
     * Shared thin border for glass and chunkyTile surfaces.
     */
    val rim = Color.White.copy(alpha = 0.14f)
    val mintRim = mint.copy(alpha = 0.45f)

    /** Alpha runs from 0.30 at frost 0 to 0.75 at frost 100. */
    fun glassFill(frost: Int): Color = Color(0.012f, 0.020f, 0.016f, (frost / 100f * 0.45f) + 0.30f)

    /** Dark translucent fill; alpha is frost / 100 clamped to 0.15..1. */
    fun glassDark(frost: Int): Color {
        // Frost 10 gives 0.10, raised to the 0.15 floor. Frost 74 gives 0.74. Anything above 100
        // caps at 1.
        val a = (frost / 100f).coerceIn(0.15f, 1f)
        return Color(0.006f, 0.010f, 0.008f, a)
    }
}
