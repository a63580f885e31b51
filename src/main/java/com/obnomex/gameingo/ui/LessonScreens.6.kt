package com.obnomex.gameingo.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.chunkyTile
import com.obnomex.gameingo.ui.theme.codeStyle
import com.obnomex.gameingo.ui.theme.gameTypography
import com.obnomex.gameingo.ui.theme.glass
import com.obnomex.gameingo.ui.theme.glassMint
import com.obnomex.gameingo.ui.theme.monoFamily

// ── option card: gold flash on correct, red tint on wrong ──
@Composable private fun OptionCard(
    text: String, mono: Boolean, state: OptionState, delayMs: Int = 0, onClick: () -> Unit,
) {
    // The target stays pale gold until the state becomes Right, so the 450 ms tween runs gold to
    // green and shows as a gold flash.
    val flash by animateColorAsState(
        if (state == OptionState.Right) GameColors.green else Color(0xFFFFF29E),
        tween(450, easing = FastOutSlowInEasing),
        label = "goldFlash",
    )
    // Dim keeps a transparent background and differs only by text color.
    val bg = when (state) {
        OptionState.Right -> flash.copy(alpha = 0.3f)
        OptionState.Wrong -> GameColors.red.copy(alpha = 0.18f)
        else -> Color.Transparent
    }
    // The tint is drawn after the glass so it sits on top of it. Only Idle cards take taps, so an
    // answered or dimmed card cannot be picked again. Padding comes last, so the whole card is the
    // tap area.
    Box(
        Modifier.fillMaxWidth()
            .popIn(delayMs)
            .then(if (state == OptionState.Right) Modifier.glassMint(radius = 16) else Modifier.glass(radius = 16))
            .background(bg, RoundedCornerShape(16.dp))
            .then(if (state == OptionState.Right) Modifier.punch(0.1f, 300, 1) else Modifier)
            .then(if (state == OptionState.Wrong) Modifier.shake(8f, 300, 1) else Modifier)
            .bouncyClickable(enabled = state == OptionState.Idle, onClick = { onClick() })
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(
            text,
            color = if (state == OptionState.Dim) GameColors.textDim else GameColors.textMain,
            style = if (mono) codeStyle() else gameTypography.bodyLarge,
        )
    }
}

// ── tile chip: tappable tile, mint glass when selected ──
@Composable private fun TileChip(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Selected swaps the chunky tile for mint glass. A disabled tile stays visible with dimmed
    // text.
    Box(
        Modifier.then(if (selected) Modifier.glassMint(radius = 10) else Modifier.chunkyTile(10))
            .bouncyClickable(enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text,
            color = if (enabled) GameColors.textMain else GameColors.textDim,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = monoFamily,
        )
    }
}
