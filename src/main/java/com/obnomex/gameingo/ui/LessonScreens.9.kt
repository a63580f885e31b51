package com.obnomex.gameingo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.glass

// A glass-styled bouncy button that centres its label.
@Composable
private fun GhostButton(text: String, onClick: () -> Unit) {
    // Modifiers apply in order: width and 56dp height are fixed first, so the glass shape and the
    // click area after them both span the whole button.
    Box(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .glass(cornerRadius = 16.dp)
            .bouncyClickable { onClick() },
        contentAlignment = Alignment.Center
    ) { Text(text, color = GameColors.textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}
