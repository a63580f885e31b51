package com.obnomex.gameingo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.glass
import kotlin.ranges.coerceIn

@Composable
private fun MatchScoreBar(vm: GameViewModel) {
    val state = vm.matchState
    // Without a relay connection this device acts as host.
    val isHost = vm.relay?.isHost() ?: true
    // Progress is kept on a 0..100 scale. Clamping here means an out-of-range value cannot over-
    // or under-fill a bar, so 130 is drawn as 100 and -5 as 0.
    val mine = (if (isHost) state.hostProgress else state.guestProgress).coerceIn(0f, 100f)
    val theirs = (if (isHost) state.guestProgress else state.hostProgress).coerceIn(0f, 100f)
    // Host and guest fields are picked by role so that this device's own score and bar always sit
    // on the left in mint, with the rival's on the right in red.
    val myScore = if (isHost) state.hostScore else state.guestScore
    val theirScore = if (isHost) state.guestScore else state.hostScore
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp).glass(radius = 16)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("YOU", color = GameColors.mint, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Spacers of equal weight on both sides keep the score centred between the two labels.
            Spacer(Modifier.weight(1f))
            Text("$myScore \u2014 $theirScore", color = GameColors.textMain,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("RIVAL", color = GameColors.textDim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The indicator takes a fraction, so a progress of 62.5 is drawn as 0.625.
            LinearProgressIndicator(
                progress = { (mine / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = GameColors.mint,
                trackColor = Color.White.copy(alpha = 0.12f),
            )
            Spacer(Modifier.width(8.dp))
            LinearProgressIndicator(
                progress = { (theirs / 100f).coerceIn(0f, 1f) },
                modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = GameColors.red,
                trackColor = Color.White.copy(alpha = 0.12f),
            )
        }
    }
}
