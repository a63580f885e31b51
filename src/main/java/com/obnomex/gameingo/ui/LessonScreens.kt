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

@Composable
fun LessonScreen(nav: NavController, vm: GameViewModel, lessonId: String, practice: Boolean, matchMode: Boolean = false) {
    val progress by vm.progress.collectAsState()
    val scope = rememberCoroutineScope()
    val lesson = Content.lesson(lessonId)
    // The engine is rebuilt only when lessonId changes, so it takes the hearts count from progress
    // once; later changes to progress do not reach a running engine.
    val engine = remember(lessonId) {
        LessonEngine(lesson?.questions ?: emptyList(), lesson?.isBoss ?: false, practice, progress.hearts)
    }
    // engine mutates; use a tick to recompose
    var uiTick by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf<Feedback?>(null) }
    var placedTiles by remember { mutableStateOf<List<Int>>(emptyList()) }
    var barShown by remember { mutableStateOf(0f) }
    var finishDone by remember { mutableStateOf(false) }
    // in-run combo, wrong-answer picks, and the xp fly-up
    var combo by remember { mutableIntStateOf(0) }
    var pickedIndex by remember { mutableIntStateOf(-1) }
    var wrongKey by remember { mutableIntStateOf(0) }
    var flyUpTrigger by remember { mutableIntStateOf(0) }
    var flyUpText by remember { mutableStateOf("") }

    // remember() blocks above have no lessonId key, so without this reset a new lesson would
    // inherit the previous lesson's feedback, tiles, bar and combo.
    LaunchedEffect(lessonId) {
        feedback = null; placedTiles = emptyList(); barShown = 0f; finishDone = false
        uiTick = 0; combo = 0; pickedIndex = -1; wrongKey = 0; flyUpTrigger = 0
    }

    // A wrong answer resets combo to 0, a first-try correct adds 1, and a correct retry keeps it.
    // The sound check reads the already-updated combo, so three first-try corrects in a row play
    // it on the third.
    val handleFeedback: (Feedback) -> Unit = { fb ->
        feedback = fb
        combo = if (!fb.correct) 0 else if (fb.wasFirstTry) combo + 1 else combo
        if (fb.correct) {
            flyUpText = "+${fb.xp} XP"; flyUpTrigger += 1
            if (fb.wasFirstTry && combo >= 3) SoundBank.correct()
        } else {
            wrongKey += 1
        }
    }

    // Progress bar animates toward barShown
    val animBar by animateFloatAsState(
        targetValue = barShown.coerceIn(0f, 1f),
        animationSpec = tween(400, easing = FastOutSlowInEasing), label = "xpBar"
    )

    // The state above is set up before these guards. When the lesson is null, the engine was built
    // with an empty list and is never reached past here.
    if (lesson == null || lessonId.isBlank()) { NotFoundScreen(nav, "Lesson not found"); return }
    if (lesson.questions.isEmpty()) { NotFoundScreen(nav, "This lesson has no questions yet"); return }

    // wrongKey only ever grows, so each wrong answer is a new value that replays the whole-screen
    // flinch.
    Box(modifier = Modifier.fillMaxSize().flinch(wrongKey), contentAlignment = Alignment.TopStart) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // Top bar: exit + xp progress bar + hearts
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Box(modifier = Modifier.size(40.dp).glass(cornerRadius = 12).bouncyClickable { nav.popBackStack() }, contentAlignment = Alignment.Center) {
                Text("✕", color = GameColors.textMain, fontSize = 18.sp)
            }
            Spacer(Modifier.width(12.dp))
            LinearProgressIndicator(
                progress = { animBar },
                modifier = Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(5.dp)),
                color = GameColors.mint, trackColor = Color.White.copy(alpha = 0.15f)
            )
            Spacer(Modifier.width(12.dp))
            // The engine's hearts are not observable state. This row recomposes because wrongKey
            // and uiTick change beside each answer and advance.
            HeartsRow(engine.hearts, wrongKey)
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 14.dp)) {
            Text(lesson.title, style = gameTypography.titleLarge, modifier = Modifier.weight(1f))
            if (lesson.isBoss) ModeChip("BOSS")
            if (practice) ModeChip("PRACTICE")
        }

        // The badge shows from a combo of 2. key(combo) recreates it on each increase so popIn
        // replays.
        if (combo >= 2) {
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

        val question = engine.currentQuestion
        if (question == null) {
            Spacer(Modifier.weight(1f))
        } else {
        // Question body keyed by index so Compose resets it on each new question
        key(engine.currentIndex, uiTick) {
            QuestionBody(
                question = question, feedback = feedback, placedTiles = placedTiles,
                pickedIndex = pickedIndex, wrongKey = wrongKey,
                onPickTile = { idx -> if (feedback == null && idx !in placedTiles) { placedTiles = placedTiles + idx } },
                onRemoveTile = { idx -> if (feedback == null) placedTiles = placedTiles - idx },
                onClearTiles = { if (feedback == null) placedTiles = emptyList() },
                onAnswerChoice = { idx ->
                    if (feedback == null) {
                        // Set before answering so the flinch and highlight land on the tapped
                        // choice.
                        pickedIndex = idx
                        val fb = engine.answerChoice(idx)
                        handleFeedback(fb)
                        // The local feedback is shown at once. Recording runs afterwards in the
                        // screen scope and is not awaited.
                        scope.launch { vm.recordAnswer(question, fb.correct, practice, matchMode) }
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
        }

        // Footer: feedback banner + CONTINUE / CHECK button
        feedback?.let { fb ->
            FeedbackBanner(fb)
            Spacer(Modifier.height(12.dp))
            // Used only for the label. The click handler reads engine.finished again at tap time.
            val isFinishing = engine.finished
            MintButton(if (isFinishing) "FINISH" else "CONTINUE", {
                feedback = null
                if (engine.finished) {
                    // advance the bar to 100% before finishing
                    barShown = 1f
                    // Guards against a second tap launching finishLesson and popBackStack twice.
                    if (!finishDone) {
                        finishDone = true
                        scope.launch {
                            vm.finishLesson(lessonId, xpScore = 100, accuracyPercent = 100)
                            if (matchMode) vm.reportLessonFinish()
                            nav.popBackStack()
                        }
                    }
                } else {
                    // The engine advances first so that progressFraction below reflects the new
                    // position. Tiles and the picked index are cleared for the next question.
                    engine.advance(); placedTiles = emptyList(); pickedIndex = -1; uiTick++
                    barShown = engine.progressFraction
                }
            })
        } ?: run {
            // For tile questions, CHECK submits the assembled path
            if (question != null && question.isTileQuestion) {
                Spacer(Modifier.height(12.dp))
                MintButton("CHECK", {
                    // No feedback check is needed here, because this button exists only while
                    // feedback is null. It is disabled with no tiles placed.
                    val fb = engine.answerTiles(placedTiles)
                    handleFeedback(fb)
                    scope.launch { vm.recordAnswer(question, fb.correct, practice, matchMode) }
                }, enabled = placedTiles.isNotEmpty())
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

@Composable private fun ModeChip(label: String) {
    Box(modifier = Modifier.background(GameColors.sunshine, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(label, color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HeartsRow(hearts: Int, wrongKey: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Slots below hearts are full. The slot at index hearts is the one just lost, and it
        // re-keys on each wrongKey so its pop replays. For example, with hearts = 3 and wrongKey >
        // 0, slots 0–2 show hearts and slot 3 pops.
        repeat(OxygenMechanic.MAX_HEARTS) { i ->
            key(if (i == hearts && wrongKey > 0) wrongKey else 0) {
                Text(if (i < hearts) "❤" else "🫧", fontSize = 20.sp,
                    modifier = Modifier.heartPop(i == hearts && wrongKey > 0))
            }
        }
    }
}

@Composable
private fun QuestionBody(
    question: Question, feedback: Feedback?,
    placedTiles: List<Int>, pickedIndex: Int, wrongKey: Int,
    onPickTile: (Int) -> Unit, onRemoveTile: (Int) -> Unit, onClearTiles: () -> Unit, onAnswerChoice: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Teal means no answer yet. Mint and heart colours follow the result.
    val accent = if (feedback?.correct == true) GameColors.mint else if (feedback?.correct == false) GameColors.heart else GameColors.teal
    Column(modifier = modifier.consumeMotion()) {
        Box(modifier = Modifier.fillMaxWidth().glass(accent = accent).padding(18.dp)) {
            Text(question.prompt, style = gameTypography.titleMedium.copy(fontWeight = FontWeight.Bold))
        }
        Spacer(Modifier.height(18.dp))

        Column(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.SpaceBetween) {
            Column {
                when {
                    question.isTileQuestion -> OxygenPathBuilder(
                        tiles = question.tiles.orEmpty(), placed = placedTiles, correct = feedback?.correct,
                        onPick = onPickTile, onRemove = onRemoveTile, onClear = onClearTiles, enabled = feedback == null
                    )
                    else -> {
                        val choices = question.choices.orEmpty()
                        choices.forEachIndexed { index, option ->
                            val reveal = feedback != null
                            // Only the picked choice re-keys, and only after a wrong answer. Every
                            // other choice keeps key 0 and does not flinch.
                            val key = if (pickedIndex == index && wrongKey > 0) wrongKey else 0
                            key(key) { // re-key only on a fresh wrong pick -> re-plays flinch
                            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).flinch(if (pickedIndex == index) key else 0)
                                .glass(accent = if (reveal && option == choices[question.correctAnswer]) GameColors.mint
                                    else if (reveal && option == feedback?.correctText && feedback?.correct == false) GameColors.heart
                                    else GameColors.iceBlue)
                                .clickable(enabled = feedback == null) { onAnswerChoice(index) }
                                .padding(16.dp), contentAlignment = Alignment.CenterStart) {
                                Text(option, style = gameTypography.titleMedium)
                            }
                            }
                        }
                    }
                }
                // Hints disappear once an answer is judged. showHint lives inside the keyed body,
                // so it starts hidden on each question.
                if (feedback == null && question.hint != null) {
                    Spacer(Modifier.height(14.dp))
                    var showHint by remember { mutableStateOf(false) }
                    Box(modifier = Modifier.clickable { showHint = !showHint }
                        .background(GameColors.sunshine.copy(alpha = 0.3f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)) {
                        Text(if (showHint) "💡 ${question.hint}" else "💡 Need a hint?", color = GameColors.textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable private fun FeedbackBanner(feedback: Feedback) {
    val ok = feedback.correct
    Box(modifier = Modifier.fillMaxWidth().glass(accent = if (ok) GameColors.mint else GameColors.heart).padding(16.dp)) {
        Column {
            // FLAWLESS only appears for a correct answer on the first try.
            Text(if (ok) (if (feedback.wasFirstTry) "FLAWLESS!" else "GOOD!") else "NOT QUITE",
                style = gameTypography.titleMedium.copy(fontWeight = FontWeight.Black),
                color = if (ok) GameColors.mint else GameColors.heart)
            if (ok) Text("+${feedback.xp} XP and +${feedback.coins} OXG", style = gameTypography.bodyMedium)
            else feedback.correctText?.let { Text("Correct answer: $it", style = gameTypography.bodyMedium) }
            Text(feedback.explanation, style = gameTypography.bodyMedium.copy(color = GameColors.textMuted), modifier = Modifier.padding(top = 6.dp))
        }
    }
}

@Composable private fun NotFoundScreen(nav: NavController, message: String) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🥽", fontSize = 56.sp)
        Text(message, style = gameTypography.titleMedium.copy(fontWeight = FontWeight.Bold), modifier = Modifier.padding(top = 10.dp))
        Spacer(Modifier.height(20.dp))
        MintButton("BACK TO MAP") { nav.popBackStack() }
    }
}
