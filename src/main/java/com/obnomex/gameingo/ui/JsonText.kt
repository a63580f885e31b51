/*
 * Shows a JSON string as monospace text in the game's main text color, at the theme's small body
 * font size.
 */
package com.obnomex.gameingo.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.monoFamily

@Composable
fun JsonText(json: String) {
    Text(
        json,
        color = GameColors.textMain,
        fontSize = MaterialTheme.typography.bodySmall.fontSize,
        fontFamily = monoFamily,
    )
}
