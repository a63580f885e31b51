/*
 * Runs one lesson as a Compose screen, then shows a result screen. LessonScreen holds a
 * LessonEngine and several remembered states: feedback, placed tiles, the picked option, the
 * progress bar target, the combo and a uiTick counter. A tap in QuestionBody goes through
 * onOptionClick or onSubmitTiles into submitChoice, which asks the engine to judge the answer,
 * builds a Feedback and reports to GameViewModel. CONTINUE calls onContinue, which clears the
 * per-question state, bumps uiTick so the next question is read, and calls finishLesson once the
 * engine is finished. finishLesson then opens either the multiplayer screen or CompleteScreen
 * through Routes.complete.
 */
package com.obnomex.gameingo.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.data.Content
import com.obnomex.gameingo.data.Question
import com.obnomex.gameingo.data.isTileQuestion
import com.obnomex.gameingo.lesson.LessonEngine
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.gameTypography
import com.obnomex.gameingo.ui.theme.glass
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.obnomex.gameingo.data.Progress
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.graphics.lerp
import com.obnomex.gameingo.ui.theme.glassMint
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.obnomex.gameingo.data.Format
import com.obnomex.gameingo.ui.theme.codeStyle
import androidx.compose.animation.animateColorAsState
import com.obnomex.gameingo.ui.theme.chunkyTile
import com.obnomex.gameingo.ui.theme.monoFamily
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import com.obnomex.gameingo.R
import androidx.compose.ui.text.style.TextAlign

@Composable
fun LessonScreen(nav: NavController, vm: GameViewModel, lessonId: String, practice: Boolean, matchMode: Boolean = false) {
    // progress is read here to seed the engine's starting hearts. The engine's remember is keyed
    // on lessonId alone, so later changes to the collected value do not rebuild the engine.
    val progress by vm.progress.collectAsState()
    val scope = rememberCoroutineScope()
    val lesson = Content.lesson(lessonId)
    // The engine is built once per lessonId. A missing lesson gives an empty, non-boss engine,
    // which the not-found returns below keep off screen.
    val engine = remember(lessonId) {
        LessonEngine(lesson?.questions ?: emptyList(), lesson?.isBoss ?: false, practice, progress.hearts)
    }
    // engine mutates; use a tick to recompose
    val uiTick = remember { mutableIntStateOf(0) }
    // A non-null feedback means the current question has been judged. It blocks the tile and
    // option callbacks and swaps the CHECK button for the banner and CONTINUE.
    val feedback = remember { mutableStateOf<Feedback?>(null) }
    // Holds indices into question.tiles in tap order, not the words. Two tiles with the same text
    // therefore stay distinct.
    val placedTiles = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Target fraction for the top progress bar. It is only written on CONTINUE (and reset), so the
    // bar moves when the user leaves a question, not when they answer.
    val barShown = remember { mutableStateOf(0f) }
    // Becomes true the first time onContinue finds the engine finished. A second FINISH tap before
    // navigation then cannot call finishLesson again.
    val finishDone = remember { mutableStateOf(false) }
    // in-run combo, wrong-answer picks, and the xp fly-up
    var combo by remember { mutableIntStateOf(0) }
    // -1 means no option has been picked for the current question.
    val pickedIndex = remember { mutableIntStateOf(-1) }
    // Counts wrong answers. It is passed to flinch, shake and HeartsRow as their trigger, so each
    // new wrong answer changes the value they receive.
    var wrongKey by remember { mutableIntStateOf(0) }
    // Counts correct answers. Each change restarts FlyUpLabel's rise.
    var flyUpTrigger by remember { mutableIntStateOf(0) }
    var flyUpText by remember { mutableStateOf("") }

    // Clears all per-run state when lessonId changes while this composable stays in place, so a
    // new lesson does not inherit the old feedback, tiles or combo. flyUpText is left as is, but
    // with flyUpTrigger back at 0 the label is not drawn.
    LaunchedEffect(lessonId) {
        writeFeedback(feedback, null); writePlacedTiles(placedTiles, emptyList()); writeBarShown(barShown, 0f); writeFinishDone(finishDone, false)
        writeUiTick(uiTick, 0); combo = 0; writePickedIndex(pickedIndex, -1); wrongKey = 0; flyUpTrigger = 0
    }

    // Combo rule: a wrong answer resets it to 0, a first-try correct answer adds 1, and a correct
    // retry keeps it. Example: three first-try correct answers give 1, 2, 3. At the third, the
    // extra sound plays, because combo is read after the update. A wrong answer then returns it to
    // 0.
    val handleFeedback: (Feedback) -> Unit = { fb ->
        writeFeedback(feedback, fb)
        combo = if (!fb.correct) 0 else if (fb.wasFirstTry) combo + 1 else combo
        if (fb.correct) {
            // The text is set before the trigger changes, so the restarted label shows this
            // answer's amount.
            flyUpText = "+${fb.xp} XP"; flyUpTrigger += 1
            if (fb.wasFirstTry && combo >= 3) SoundBank.correct()
        } else {
            wrongKey += 1
        }
    }

    // Progress bar animates toward barShown
    val animBar by animateFloatAsState(
        targetValue = readBarShown(barShown).coerceIn(0f, 1f),
        animationSpec = tween(400, easing = FastOutSlowInEasing), label = "xpBar"
    )

    // These checks come after every remember, effect and animation call, so those calls run in the
    // same order whether or not the lesson loads. A blank id is treated as not found even if
    // Content returned a lesson.
    if (lesson == null || lessonId.isBlank()) { NotFoundScreen(nav, "Lesson not found"); return }
    if (lesson.questions.isEmpty()) { NotFoundScreen(nav, "This lesson has no questions yet"); return }

    // The outer Box lets FlyUpLabel sit above the column at the top end. flinch receives wrongKey,
    // which changes on each wrong answer.
    Box(modifier = Modifier.fillMaxSize().flinch(wrongKey), contentAlignment = Alignment.TopStart) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Top bar: exit + xp progress bar + hearts
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Leaving through ✕ only pops the back stack; finishLesson is never called on this
            // path.
            Box(modifier = Modifier.size(40.dp).glass(radius = 12).bouncyClickable { nav.popBackStack() }, contentAlignment = Alignment.Center) {
                Text("✕", color = GameColors.textMain, fontSize = 18.sp)
            }
            Spacer(Modifier.width(12.dp))
            LinearProgressIndicator(
                progress = { animBar },
                modifier = Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(5.dp)),
                color = GameColors.mint, trackColor = Color.White.copy(alpha = 0.15f)
            )
            Spacer(Modifier.width(12.dp))
            // engine.hearts is read during composition. The feedback and wrongKey writes after
            // each answer recompose this screen, so the row picks up the engine's new count.
            HeartsRow(engine.hearts, wrongKey)
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 14.dp)) {
            Text(lesson.title, style = gameTypography.titleLarge, modifier = Modifier.weight(1f))
            if (lesson.isBoss) ModeChip("BOSS")
            if (practice) ModeChip("PRACTICE")
        }

        // The chip appears from a combo of 2 upward and disappears when a wrong answer resets the
        // combo.
        if (combo >= 2) {
            // Keyed on combo, so the chip is rebuilt and its popIn plays again each time the count
            // rises.
            key(combo) {
                Box(modifier = Modifier.align(Alignment.CenterHorizontally).popIn()
                    .background(Color(0xFFFF8A3D), RoundedCornerShape(999.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp)) {
                    Text("🔥 COMBO x$combo", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Match mode: live score strip
        if (matchMode) MatchScoreBar(vm)

        // The engine moves on as soon as an answer is judged, so the question on screen is read
        // again only when uiTick marks the next one.
        val question = remember(readUiTick(uiTick)) { engine.currentQuestion }
        // With no current question, a weighted Spacer takes the body's place so the footer stays
        // at the bottom.
        if (question == null) {
            Spacer(Modifier.weight(1f))
        } else {
        // Question body keyed by the tick so Compose resets it on each new question
        key(readUiTick(uiTick)) {
            // The tile callbacks do nothing once feedback exists. onPlaceTile also rejects an
            // index already placed, so the list never holds duplicates, and onRemoveTile therefore
            // removes that index's one entry.
            QuestionBody(
                question = question, feedback = readFeedback(feedback), placedTiles = readPlacedTiles(placedTiles),
                pickedIndex = readPickedIndex(pickedIndex), wrongKey = wrongKey,
                onPlaceTile = { idx -> if (readFeedback(feedback) == null && idx !in readPlacedTiles(placedTiles)) writePlacedTiles(placedTiles, readPlacedTiles(placedTiles) + idx) },
                onRemoveTile = { idx -> if (readFeedback(feedback) == null) writePlacedTiles(placedTiles, readPlacedTiles(placedTiles) - idx) },
                onClearTiles = { if (readFeedback(feedback) == null) writePlacedTiles(placedTiles, emptyList()) },
                onPickOption = { idx -> onOptionClick(engine, vm, scope, practice, matchMode, question, handleFeedback, feedback, pickedIndex, idx) },
                modifier = Modifier.weight(1f)
            )
        }
        }

        // Footer: feedback banner + CONTINUE / CHECK button
        readFeedback(feedback)?.let { fb ->
            FeedbackBanner(fb)
            Spacer(Modifier.height(12.dp))
            // Read after the answer was judged, so the label shows FINISH when that answer ended
            // the engine's run.
            val isFinishing = engine.finished
            MintButton(if (isFinishing) "FINISH" else "CONTINUE", {
                onContinue(engine, vm, scope, nav, lessonId, matchMode, barShown, feedback, placedTiles, pickedIndex, uiTick, finishDone)
            })
        } ?: run {
            // For tile questions, CHECK submits the assembled path
            if (question != null && question.isTileQuestion) {
                Spacer(Modifier.height(12.dp))
                // Disabled until at least one tile is placed, so an empty answer cannot be
                // submitted.
                MintButton("CHECK", {
                    onSubmitTiles(engine, vm, scope, practice, matchMode, question, handleFeedback, placedTiles)
                }, enabled = readPlacedTiles(placedTiles).isNotEmpty())
            }
        }
        Spacer(Modifier.height(8.dp))
    }
        // "+N XP" floats out of the header on a correct answer
        Box(modifier = Modifier.align(Alignment.TopEnd).padding(top = 64.dp, end = 20.dp)) {
            FlyUpLabel(flyUpText, flyUpTrigger)
        }
    }
}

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
    // Only the first tap per question counts. Later taps return before touching pickedIndex or the
    // engine.
    if (readFeedback(feedback) != null) return
    // Stored before submitting, so when feedback arrives QuestionBody can mark this option Wrong
    // if it is not the correct one.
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
    // The bar target comes from engine.progress, which already includes the answer just given.
    // Feedback, tiles and the pick are cleared before the tick changes, so the next question's
    // body starts empty.
    writeBarShown(barShown, engine.progress)
    writeFeedback(feedback, null)
    writePlacedTiles(placedTiles, emptyList())
    writePickedIndex(pickedIndex, -1)
    // Bumping uiTick invalidates both the remembered question and the keyed QuestionBody, so
    // engine.currentQuestion is read again.
    writeUiTick(uiTick, readUiTick(uiTick) + 1)
    // finishDone makes this branch run once per run, even if onContinue is called again before
    // navigation.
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
    // Turns the placed indices into words in tap order. Example: tiles ["val", "x", "=", "1"] with
    // placed [1, 0] gives ["x", "val"]. optionIndex -1 tells submitChoice that no option was
    // chosen.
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
    // The Animatable survives recomposition; the effect below drives it from 0 to 1.
    val anim = remember { Animatable(0f) }
    // The 90 dp rise is converted to pixels because graphicsLayer translation works in pixels.
    val rise = with(LocalDensity.current) { 90.dp.toPx() }
    // Keyed on trigger, so a new correct answer cancels a running rise and restarts it from 0
    // rather than queueing a second one.
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        anim.snapTo(0f)
        anim.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
    }
    // Nothing is drawn before the first correct answer or once the animation has reached 1.
    if (trigger == 0) return
    val t = anim.value
    if (t >= 1f) return
    Text(
        text,
        modifier = Modifier.graphicsLayer {
            // Example: at t = 0.5 the label sits 45 dp above its anchor at half opacity; at t = 1
            // it is no longer drawn.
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
    // The index and first-try flag are read before engine.answer. The engine moves on when it
    // judges, so reading them afterwards would describe the next question.
    val idx = engine.currentIndex
    val firstTry = engine.isFirstTry
    // The text shown as the correct answer. For tiles it is answerTiles joined by spaces, e.g.
    // ["val", "x"] gives "val x". For options it is the text at correctIndex, or an empty string
    // if that index is out of range.
    val expected = if (question.isTileQuestion) question.answerTiles.joinToString(" ") else question.options.getOrNull(question.correctIndex).orEmpty()
    val isCorrect = engine.answer(optionIndex, built)
    // XP awarded: 0 for a wrong answer, 10 for a correct first try, 5 for a correct retry.
    val xp = when { !isCorrect -> 0; firstTry -> 10; else -> 5 }
    if (isCorrect) {
        SoundBank.correct(); SoundBank.buzzCorrect()
    } else {
        SoundBank.wrong(); SoundBank.buzzWrong()
    }
    // Feedback is delivered synchronously, before the coroutine, so the banner and combo update
    // without waiting on the view model.
    onFeedback(Feedback(isCorrect, expected, question.explain, xp, firstTry))
    // Hearts are taken from the saved progress only outside practice mode.
    scope.launch {
        vm.recordAnswer(firstTry, isCorrect)
        if (!isCorrect && !practice) vm.loseHeart()
    }
    // engine.hearts is read after engine.answer, so the match update carries the engine's count
    // after judging this answer.
    if (matchMode) vm.matchAnswer(idx, optionIndex, built, engine.hearts)
}

private fun finishLesson(
    engine: LessonEngine, vm: GameViewModel, scope: CoroutineScope,
    nav: NavController, lessonId: String, matchMode: Boolean,
) {
    // The result is taken synchronously from the finished engine, before the coroutine starts.
    val result = engine.result()
    scope.launch {
        // Runs before either navigation, inside the same coroutine.
        vm.finishLesson(lessonId, result)
        if (matchMode) {
            vm.matchFinished(result.passed)
            // popUpTo with inclusive removes the match destination itself, and launchSingleTop
            // avoids stacking a second multiplayer screen.
            nav.navigate("multiplayer") { popUpTo("match/{lessonId}") { inclusive = true }; launchSingleTop = true }
        } else {
            // Popping the lesson route inclusively means Back from the complete screen does not
            // return to the finished lesson.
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
        // Always five slots. Slot i is filled when i < hearts. Example: with 3 hearts, slots 0–2
        // are red and slots 3–4 are dim. A count above 5 still shows five, and 0 or less shows
        // none filled.
        repeat(5) { i ->
            val fill by animateFloatAsState(
                targetValue = if (i < hearts) 1f else 0f,
                animationSpec = tween(350, easing = FastOutSlowInEasing), label = "heartFill",
            )
            Text(
                text = "♥", fontSize = 20.sp,
                color = lerp(GameColors.textDim, GameColors.red, fill),
                modifier = Modifier
                    .padding(start = 2.dp)
                    .graphicsLayer {
                        // A filled heart is full size and opaque. An empty one is drawn at 80%
                        // scale and 40% alpha, and the 350 ms tween moves between the two.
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
            text, color = GameColors.mint, fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun MatchScoreBar(vm: GameViewModel) {
    val state = vm.matchState
    // Without a relay connection this device acts as host.
    val isHost = vm.relay?.isHost ?: true
    // Each side's progress is clamped to 0..100 and drawn as a fraction. Example: 140 shows a full
    // bar and -5 an empty one. Which side counts as "mine" follows the host flag.
    val mine = (if (isHost) state.hostProgress else state.guestProgress).coerceIn(0, 100)
    val theirs = (if (isHost) state.guestProgress else state.hostProgress).coerceIn(0, 100)
    val myScore = if (isHost) state.hostScore else state.guestScore
    val theirScore = if (isHost) state.guestScore else state.hostScore
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp).glass(radius = 16)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("YOU", color = GameColors.mint, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("$myScore \u2014 $theirScore", color = GameColors.textMain,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("RIVAL", color = GameColors.textDim, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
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

@OptIn(ExperimentalLayoutApi::class)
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
    // Once answered, the tiles are disabled, Clear is hidden, and the options leave the Idle
    // state.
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
            Text(question.prompt, style = gameTypography.titleMedium)
            // The code box is shown only when the question has non-blank code.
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

        if (question.isTileQuestion) {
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
                    // getOrNull with orEmpty means an index outside tiles gives an empty chip
                    // rather than an exception.
                    placedTiles.forEach { idx ->
                        val text = question.tiles.getOrNull(idx).orEmpty()
                        // The remembered lambda is rebuilt only when the callback or index
                        // changes. Tapping a placed chip removes it from the answer.
                        val cb = remember(onRemoveTile, idx) { { onRemoveTile(idx) } }
                        TileChip(text, selected = true, enabled = !answered, onClick = cb)
                    }
                }
            }
            // Clear is offered only before answering and while at least one tile is placed.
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
            // A TrueFalse question with no options falls back to "True" and "False". Any other
            // format with no options shows no cards.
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

// ── option card: gold flash on correct, red tint on wrong ──
@Composable private fun OptionCard(
    text: String, mono: Boolean, state: OptionState, delayMs: Int = 0, onClick: () -> Unit,
) {
    // The colour starts pale yellow and animates to green over 450 ms when the card turns Right.
    // That colour at 30% alpha becomes the card's tint.
    val flash by animateColorAsState(
        if (state == OptionState.Right) GameColors.green else Color(0xFFFFF29E),
        tween(450, easing = FastOutSlowInEasing),
        label = "goldFlash",
    )
    val bg = when (state) {
        OptionState.Right -> flash.copy(alpha = 0.3f)
        OptionState.Wrong -> GameColors.red.copy(alpha = 0.18f)
        else -> Color.Transparent
    }
    // Right cards get the mint glass and punch, and Wrong cards get the red tint and shake. Only
    // Idle cards accept taps, so a judged question cannot be answered again.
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
    // A disabled chip dims its text and passes enabled = false on to bouncyClickable.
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

// Draws a tinted panel with a mascot image, the XP result line, and the
// correct answer and explanation when they apply.
@Composable
private fun FeedbackBanner(feedback: Feedback) {
    // Green or red, at 20% alpha, depending on whether the answer was correct.
    val bg =
            if (feedback.correct) GameColors.green.copy(alpha = 0.2f)
            else GameColors.red.copy(alpha = 0.2f)
    val rim = if (feedback.correct) GameColors.green else GameColors.red
    Column(
            Modifier
                    .fillMaxWidth()
                    .popIn()
                    .then(
                            if (!feedback.correct) Modifier.shake(10f, 350, 1)
                            else Modifier
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(bg)
                    .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                    painter = painterResource(
                            if (feedback.correct) R.drawable.byte_cheer
                            else R.drawable.byte_cartoon
                    ),
                    contentDescription = "Byte",
                    modifier = Modifier
                            .size(56.dp)
                            .popIn()
                            .then(
                                    if (!feedback.correct) Modifier.shake(10f, 350, 1)
                                    else Modifier
                            )
            )
            Spacer(Modifier.width(12.dp))
            // A wrong answer reads "Not quite +0 XP", because submitChoice gives 0 XP for wrong
            // answers.
            Text(
                    text =
                            if (feedback.correct) "Correct!  +${feedback.xp} XP"
                            else "Not quite  +${feedback.xp} XP",
                    color = rim,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
            )
        }
        // The expected answer is shown only after a wrong answer.
        if (!feedback.correct) {
            Text(
                    "Correct answer: ${feedback.correctText}",
                    color = GameColors.textMain,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 6.dp)
            )
        }
        // The explanation is shown for right and wrong answers alike, whenever it is not blank.
        if (feedback.explain.isNotBlank()) {
            Text(
                    feedback.explain,
                    color = GameColors.textMain.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

/**
 * Shown by LessonScreen's early returns; BACK just pops the back stack.
 */
@Composable
private fun NotFoundScreen(nav: NavController, title: String) = Column(
    Modifier.fillMaxSize().padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
) {
    Text(title, style = gameTypography.titleLarge, textAlign = TextAlign.Center)
    Spacer(Modifier.height(20.dp))
    MintButton("BACK", { nav.popBackStack() })
}

@Composable
fun MintButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    bgColor: Color = GameColors.mint,
    textColor: Color = Color(0xFF062B1D),
) {
    // A disabled button keeps its colour but fades it out.
    val base = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp))
        .background(if (enabled) bgColor else bgColor.copy(alpha = 0.35f))
    // The rounded clip comes before the background, so the fill follows the corners. enabled is
    // passed on to bouncyClickable.
    Box(modifier = base.bouncyClickable(enabled, onClick), contentAlignment = Alignment.Center) {
        Text(text, color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

// A glass-styled bouncy button that centres its label.
@Composable
private fun GhostButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .glass(radius = 16)
            .bouncyClickable { onClick() },
        contentAlignment = Alignment.Center
    ) { Text(text, color = GameColors.textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun CompleteScreen(nav: NavController, vm: GameViewModel, lessonId: String, xp: Int, correct: Int, total: Int, accuracy: Int, passed: Boolean) {
    // Collected only for the streak count shown in the streak card.
    val progress by vm.progress.collectAsState()
    val lesson = Content.lesson(lessonId)
    val byteSpinTrigger = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the completion sound and buzz play once when the screen enters
    // composition, and only on a pass.
    LaunchedEffect(Unit) {
        if (passed) {
            SoundBank.complete()
            SoundBank.buzzComplete()
        }
    }
    // Flash overlay
    val flashAnim = remember { Animatable(0.45f) }
    LaunchedEffect(passed) {
        if (passed) flashAnim.animateTo(0f, tween(400))
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (passed) {
            // The confetti is composed before the column, so the content draws above it.
            ConfettiCannons()
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(24.dp))
            // Byte mascot; tapping it makes it spin
            Image(
                painter = painterResource(id = R.drawable.byte_cheer),
                contentDescription = "Byte cheering",
                modifier = Modifier
                    .size(180.dp)
                    .popIn(delayMs = 100)
                    .breathe()
                    .winDance()
                    .byteSpin(byteSpinTrigger.intValue)
                    .bouncyClickable { byteSpinTrigger.intValue++ }
            )

            Spacer(Modifier.height(8.dp))
            Text(
                if (passed) "Lesson complete!" else "Lesson failed",
                style = gameTypography.displayLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.popIn(delayMs = 50)
            )
            if (lesson != null) {
                Text(lesson.title, color = GameColors.textDim, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
            }

            Spacer(Modifier.height(24.dp))

            // Stats row — staggered stat cards
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The pop-in delays are 150, 250 and 200 ms. XP and accuracy count up from 0.
                // CORRECT has no count-up target, so it shows its static "correct/total" text.
                StatCard(label = "XP EARNED", value = "+$xp", modifier = Modifier.weight(1f), popInDelayMs = 150, countUpTo = xp, countUpDelayMs = 150, countPrefix = "+", shineDelayMs = 150 + 400)
                StatCard(label = "ACCURACY", value = "$accuracy%", modifier = Modifier.weight(1f), popInDelayMs = 250, countUpTo = accuracy, countUpDelayMs = 250, countSuffix = "%", shineDelayMs = 250 + 460)
                StatCard(label = "CORRECT", value = "$correct/$total", modifier = Modifier.weight(1f), popInDelayMs = 200, shineDelayMs = 870)
            }

            Spacer(Modifier.height(16.dp))

            // Streak card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .popIn(delayMs = 350)
                    .glass()
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🔥 ${progress.streakDays}-day streak", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (passed) "One lesson a day keeps the streak alive." else "No streak progress this time — try the lesson again.",
                    color = GameColors.textDim,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            Spacer(Modifier.weight(1f))

            // Action buttons
            Spacer(Modifier.height(24.dp))
            if (passed) {
                Box(modifier = Modifier.fillMaxWidth().popIn(delayMs = 450)) {
                    // Goes to the map and pops the complete route inclusively, so Back does not
                    // return to this result.
                    MintButton(text = "CONTINUE", onClick = { nav.navigate("map") { popUpTo("complete/{lessonId}?xp={xp}&correct={correct}&total={total}&accuracy={accuracy}&passed={passed}") { inclusive = true } } })
                    val shineProgress = rememberShineProgress(delayMs = 1000)
                    // The shine overlay fills the Box around the button and is clipped to the same
                    // 16 dp corners.
                    Box(modifier = Modifier.matchParentSize().clip(RoundedCornerShape(16.dp)).shineSweep(shineProgress))
                }
                // Offered only when some answers were wrong (total > correct). It opens the lesson
                // route again.
                if (total > correct) {
                    Spacer(Modifier.height(12.dp))
                    Box(modifier = Modifier.fillMaxWidth().popIn(delayMs = 600)) {
                        MintButton(
                            text = "REDO MISTAKES",
                            onClick = { nav.navigate("lesson/$lessonId") },
                            bgColor = GameColors.gold
                        )
                    }
                }
            } else {
                // The failed run's buttons appear without pop-in delays.
                MintButton(text = "RETRY LESSON", onClick = { nav.navigate("lesson/$lessonId") })
                Spacer(Modifier.height(12.dp))
                GhostButton(text = "BACK TO MAP", onClick = { nav.navigate("map") { popUpTo("complete/{lessonId}?xp={xp}&correct={correct}&total={total}&accuracy={accuracy}&passed={passed}") { inclusive = true } } })
            }

            Spacer(Modifier.height(12.dp))
        }

        // Flash overlay
        if (passed) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = flashAnim.value }
                    .background(GameColors.gold)
            )
        }
    }
}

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
    // Both remember helpers are always called, keeping the composition order fixed. A null
    // shineDelayMs becomes 0 here, but the sweep modifier is then not applied.
    val shine = rememberShineProgress(shineDelayMs ?: 0)

    Column(
        modifier = modifier
            .popIn(delayMs = popInDelayMs)
            .glass(radius = 16)
            .then(if (shineDelayMs != null) Modifier.shineSweep(shine) else Modifier)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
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
