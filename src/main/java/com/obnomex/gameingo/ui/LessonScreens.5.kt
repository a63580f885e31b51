package com.obnomex.gameingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.data.Format
import com.obnomex.gameingo.data.Question
import com.obnomex.gameingo.data.isTileQuestion
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.GameTypography
import com.obnomex.gameingo.ui.theme.codeStyle
import com.obnomex.gameingo.ui.theme.glass

@Composable
private fun QuestionBody(
    question: Question,
    feedback: Feedback?,
    placedTiles: List<Int>,
    pickedIndex: Int,
    wrongKey: Int,
    onPlaceTile: (Int) -> Unit,
    onRemoveTile: (Int) -> Unit,
    onClearTiles: () -> Unit,
    onPickOption: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // A non-null feedback means the question is answered: this locks the tiles, hides Clear and
    // reveals the option colours.
    val answered = feedback != null
    val format = Format.of(question.format)
    val scroll = rememberScrollState()

    Column(modifier.verticalScroll(scroll).padding(top = 14.dp)) {
        // Prompt (shakes on a wrong answer).
        Column(
            Modifier
                .fillMaxWidth()
                .popIn()
                .flipIn()
                .shake(12f, 400, wrongKey)
                .glass()
                .padding(18.dp)
        ) {
            Text(question.prompt, style = GameTypography.titleMedium)
            // Null, empty and whitespace-only code all skip the code block.
            if (!question.code.isNullOrBlank()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                        .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(question.code, style = codeStyle())
                }
            }
            if (question.hint.isNotBlank()) {
                Text("Hint: ${question.hint}", color = GameColors.textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
            }
        }
        Spacer(Modifier.height(16.dp))

        if (isTileQuestion(question)) {
            Text("Tap the tiles to build your answer", color = GameColors.textDim, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .glass(radius = 16)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (placedTiles.isEmpty()) {
                    Text("Your answer will appear here", color = GameColors.textDim, fontSize = 14.sp)
                } else {
                    placedTiles.forEach { idx ->
                        val text = question.tiles.getOrNull(idx).orEmpty()
                        // Keying on the callback and index keeps the same lambda across
                        // recompositions and makes a new one only when either changes.
                        val cb = remember(onRemoveTile, idx) { { onRemoveTile(idx) } }
                        TileChip(text, selected = true, enabled = !answered, onClick = cb)
                    }
                }
            }
            // Clear is only offered while there is something to clear and no answer has been
            // given.
            if (placedTiles.isNotEmpty() && !answered) {
                val cb = remember(onClearTiles) { { onClearTiles() } }
                Text(
                    "Clear",
                    color = GameColors.mint,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .bouncyClickable(onClick = cb),
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("Tile bank", color = GameColors.textDim, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                question.tiles.forEachIndexed { i, tile ->
                    val used = i in placedTiles
                    val cb = remember(onPlaceTile, i) { { onPlaceTile(i) } }
                    TileChip(tile, selected = false, enabled = !answered && !used, onClick = cb)
                }
            }
        } else {
            // A TrueFalse question with no options gets True and False; any other format with no
            // options shows no cards.
            val options = question.options.ifEmpty {
                if (format == Format.TrueFalse) listOf("True", "False") else emptyList()
            }
            options.forEachIndexed { i, option ->
                val state = when {
                    !answered -> OptionState.Idle
                    i == question.correctIndex -> OptionState.Right
                    i == pickedIndex -> OptionState.Wrong
                    else -> OptionState.Dim
                }
                val cb = remember(onPickOption, i) { { onPickOption(i) } }
                OptionCard(
                    text = option,
                    mono = format == Format.PickLine,
                    state = state,
                    delayMs = i * 50,
                    onClick = cb,
                )
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
