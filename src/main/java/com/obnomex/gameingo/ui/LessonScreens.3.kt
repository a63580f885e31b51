package com.obnomex.gameingo.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.lesson.LessonEngine
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.glassMint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun finishLesson(
    engine: LessonEngine, vm: GameViewModel, scope: CoroutineScope,
    nav: NavController, lessonId: String, matchMode: Boolean,
) {
    // The result is read once, before the coroutine starts, so saving and navigation both use the
    // same result even if the engine changes afterwards.
    val result = engine.result()
    scope.launch {
        vm.finishLesson(lessonId, result)
        if (matchMode) {
            vm.matchFinished(result.passed)
            // Popping the match route inclusively takes the finished match off the back stack, so
            // Back from multiplayer cannot reopen it.
            nav.navigate("multiplayer") { popUpTo("match/{lessonId}") { inclusive = true } }
        } else {
            nav.navigate(
                Routes.complete(
                    lessonId,
                    result.xpEarned,
                    result.correctCount,
                    result.totalAnswered,
                    result.accuracy,
                    result.passed
                )
            ) { popUpTo("lesson/{lessonId}?practice={practice}") { inclusive = true } }
        }
    }
}

@Composable
private fun HeartsRow(hearts: Int, wrongKey: Int) {
    Row(
        Modifier.shake(10f, 350, wrongKey), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Five slots are always drawn: a count above 5 shows five full hearts, and zero or less
        // shows all empty.
        repeat(5) { i ->
            val fill by animateFloatAsState(
                targetValue = if (i < hearts) 1f else 0f,
                animationSpec = tween(350, easing = FastOutSlowInEasing), label = "heartFill",
            )
            Text(
                text = "♥", fontSize = 20.sp,
                color = lerp(GameColors.TextDim, GameColors.Red, fill),
                modifier = Modifier
                    .padding(start = 2.dp)
                    .graphicsLayer {
                        // Fill 1 gives full size and opacity. Fill 0 shrinks a lost heart to scale
                        // 0.8 and alpha 0.4.
                        scaleX = 0.8f + 0.2f * fill; scaleY = 0.8f + 0.2f * fill
                        alpha = 0.4f + 0.6f * fill
                    }
            )
        }
    }
}

@Composable
private fun ModeChip(text: String) {
    Box(
        Modifier.glassMint(radius = 10).padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text, color = GameColors.Mint, fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
