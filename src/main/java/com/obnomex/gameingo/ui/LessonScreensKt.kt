package com.obnomex.gameingo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.glass

@Suppress("FunctionName")
@Composable
private fun StatCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    popInDelayMs: Int = 0,
    countUpTo: Int? = null,
    countUpDelayMs: Int = 0,
    countPrefix: String = "",
    countSuffix: String = "",
    shineDelayMs: Int? = null,
) {
    // Count up from 0 to the target over 800 ms; the counted value is only
    // shown when a target is given, otherwise the plain value is used.
    val counted = rememberCountUp(countUpTo ?: 0, 800, countUpDelayMs)
    // Always called, but the sweep is attached only when shineDelayMs is non-null, so a null delay
    // shows no shine.
    val shine = rememberShineProgress(shineDelayMs ?: 0)

    // Padding comes last so the glass background and shine cover the whole card, padding included;
    // popIn wraps everything, so the full card animates in.
    Column(
        modifier = modifier
            .popIn(delayMillis = popInDelayMs)
            .glass(radius = 16)
            .then(if (shineDelayMs != null) Modifier.shineSweep(shine) else Modifier)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With countUpTo set, value is ignored; prefix "+", target 120 and suffix " XP" settle on
        // "+120 XP".
        Text(
            text = if (countUpTo != null) "$countPrefix$counted$countSuffix" else value,
            color = GameColors.mint,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(label, color = GameColors.textDim, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp))
    }
}
