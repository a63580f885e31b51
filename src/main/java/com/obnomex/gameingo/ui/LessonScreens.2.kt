package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.data.Progress
import com.obnomex.gameingo.data.Question
import com.obnomex.gameingo.data.isTileQuestion
import com.obnomex.gameingo.lesson.LessonEngine
import com.obnomex.gameingo.ui.theme.GameColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// -------------------------------------------------------------------------------------------
// Lesson screen
// -------------------------------------------------------------------------------------------

private fun readProgress(progress: State<Progress>): Progress = progress.value

private fun readUiTick(uiTick: MutableIntState): Int = uiTick.intValue

private fun writeUiTick(uiTick: MutableIntState, value: Int) {
    uiTick.intValue = value
}

private fun readFeedback(feedback: MutableState<Feedback?>): Feedback? = feedback.value

private fun writeFeedback(feedback: MutableState<Feedback?>, value: Feedback?) {
    feedback.value = value
}

private fun writePlacedTiles(placedTiles: MutableState<List<Int>>, list: List<Int>) {
    placedTiles.value = list
}

private fun readPlacedTiles(placedTiles: MutableState<List<Int>>): List<Int> = placedTiles.value

private fun readBarShown(barShown: MutableState<Float>): Float = barShown.value

private fun writeBarShown(barShown: MutableState<Float>, value: Float) {
    barShown.value = value
}

private fun readFinishDone(finishDone: MutableState<Boolean>): Boolean = finishDone.value

private fun writeFinishDone(finishDone: MutableState<Boolean>, value: Boolean) {
    finishDone.value = value
}

private fun readCombo(combo: MutableIntState): Int = combo.intValue

private fun writeCombo(combo: MutableIntState, value: Int) {
    combo.intValue = value
}

private fun readPickedIndex(pickedIndex: MutableIntState): Int = pickedIndex.intValue

private fun writePickedIndex(pickedIndex: MutableIntState, value: Int) {
    pickedIndex.intValue = value
}

private fun readWrongKey(wrongKey: MutableIntState): Int = wrongKey.intValue

private fun writeWrongKey(wrongKey: MutableIntState, value: Int) {
    wrongKey.intValue = value
}

private fun readFlyUpTrigger(flyUpTrigger: MutableIntState): Int = flyUpTrigger.intValue

private fun writeFlyUpTrigger(flyUpTrigger: MutableIntState, value: Int) {
    flyUpTrigger.intValue = value
}

private fun readFlyUpText(flyUpText: MutableState<String>): String = flyUpText.value

private fun writeFlyUpText(flyUpText: MutableState<String>, value: String) {
    flyUpText.value = value
}

private fun readBarAnimated(barAnimated: State<Float>): Float = barAnimated.value

private fun onOptionClick(
    engine: LessonEngine,
    vm: GameViewModel,
    scope: CoroutineScope,
    practice: Boolean,
    matchMode: Boolean,
    question: Question,
    handleFeedback: (Feedback) -> Unit,
    feedback: MutableState<Feedback?>,
    pickedIndex: MutableIntState,
    optionIndex: Int,
) {
    // Taps are ignored while feedback is showing, so one question cannot be answered twice.
    if (readFeedback(feedback) != null) return
    writePickedIndex(pickedIndex, optionIndex)
    submitChoice(
        engine = engine, vm = vm, scope = scope, practice = practice,
        matchMode = matchMode, question = question,
        optionIndex = optionIndex, built = null, onFeedback = handleFeedback,
    )
}

private fun onContinue(
    engine: LessonEngine,
    vm: GameViewModel,
    scope: CoroutineScope,
    nav: NavController,
    lessonId: String,
    matchMode: Boolean,
    barShown: MutableState<Float>,
    feedback: MutableState<Feedback?>,
    placedTiles: MutableState<List<Int>>,
    pickedIndex: MutableIntState,
    uiTick: MutableIntState,
    finishDone: MutableState<Boolean>,
) {
    writeBarShown(barShown, engine.progress)
    writeFeedback(feedback, null)
    writePlacedTiles(placedTiles, emptyList())
    // -1 means no option is picked.
    writePickedIndex(pickedIndex, -1)
    // Bumping the tick marks a new question for anything keyed on uiTick.
    writeUiTick(uiTick, readUiTick(uiTick) + 1)
    // finishDone makes finishLesson run at most once, even if Continue is pressed again after the
    // lesson ends.
    if (engine.finished && !readFinishDone(finishDone)) {
        writeFinishDone(finishDone, true)
        finishLesson(engine, vm, scope, nav, lessonId, matchMode)
    }
}

private fun onSubmitTiles(
    engine: LessonEngine,
    vm: GameViewModel,
    scope: CoroutineScope,
    practice: Boolean,
    matchMode: Boolean,
    question: Question,
    handleFeedback: (Feedback) -> Unit,
    placedTiles: MutableState<List<Int>>,
) {
    // Placed tiles hold indices into question.tiles, and their order is the order the words are
    // built.
    val words = readPlacedTiles(placedTiles).map { question.tiles[it] }
    submitChoice(
        engine = engine, vm = vm, scope = scope, practice = practice,
        matchMode = matchMode, question = question,
        optionIndex = -1, built = words, onFeedback = handleFeedback,
    )
}

/** Label that rises and fades out each time [trigger] changes; hidden while trigger is 0 or once done. */
@Composable
private fun FlyUpLabel(text: String, trigger: Int) {
    val anim = remember { Animatable(0f) }
    val rise = with(LocalDensity.current) { 90.dp.toPx() }
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        // Snapping back to 0 restarts the rise, so every new trigger value replays it.
        anim.snapTo(0f)
        anim.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
    }
    if (trigger == 0) return
    val t = anim.value
    // Once the animation completes, nothing is drawn until the next trigger.
    if (t >= 1f) return
    Text(
        text,
        modifier = Modifier.graphicsLayer {
            // The label rises by up to 90dp as it fades. At t = 0.5 it is 45dp up at half opacity.
            translationY = -rise * t
            alpha = 1f - t
        },
        color = GameColors.gold,
        fontSize = 18.sp, fontWeight = FontWeight.Bold
    )
}

private fun submitChoice(
    engine: LessonEngine,
    vm: GameViewModel,
    scope: CoroutineScope,
    practice: Boolean,
    matchMode: Boolean,
    question: Question,
    optionIndex: Int,
    built: List<String>?,
    onFeedback: (Feedback) -> Unit,
) {
    // Both values are read before engine.answer is called, so the feedback and the recorded answer
    // use the state from before this answer.
    val idx = engine.currentIndex
    val firstTry = engine.isFirstTry
    val expected = if (question.isTileQuestion) question.answerTiles.joinToString(" ") else question.options.getOrNull(question.correctIndex).orEmpty()
    val isCorrect = engine.answer(optionIndex, built)
    // XP is 10 for a correct first try, 5 for a correct later try and 0 for a wrong answer.
    val xp = when { !isCorrect -> 0; firstTry -> 10; else -> 5 }
    if (isCorrect) {
        SoundBank.correct(); SoundBank.buzzCorrect()
    } else {
        SoundBank.wrong(); SoundBank.buzzWrong()
    }
    onFeedback(Feedback(isCorrect, expected, question.explain, xp, firstTry))
    scope.launch {
        vm.recordAnswer(firstTry, isCorrect)
        // Hearts are lost only for wrong answers, and never in practice.
        if (!isCorrect && !practice) vm.loseHeart()
    }
    // engine.hearts is read after engine.answer, so it reflects this answer.
    if (matchMode) vm.matchAnswer(idx, optionIndex, built, engine.hearts)
}
