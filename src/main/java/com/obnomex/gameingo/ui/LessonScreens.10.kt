package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.R
import com.obnomex.gameingo.data.Content
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.gameTypography
import com.obnomex.gameingo.ui.theme.glass

@Composable
fun CompleteScreen(nav: NavController, vm: GameViewModel, lessonId: String, xp: Int, correct: Int, total: Int, accuracy: Int, passed: Boolean) {
    val progress by vm.progress.collectAsState()
    val lesson = Content.lesson(lessonId)
    // Each tap increments this counter, and byteSpin gets a new value each time.
    val byteSpinTrigger = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the sounds play once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (passed) {
            SoundBank.complete()
            SoundBank.buzzComplete()
        }
    }
    // Flash overlay
    val flashAnim = remember { Animatable(0.45f) }
    // The gold overlay starts at 0.45 alpha and fades to 0 over 400 ms. When the lesson is failed,
    // the overlay is never drawn, so its starting value has no effect.
    LaunchedEffect(passed) {
        if (passed) flashAnim.animateTo(0f, tween(400))
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (passed) {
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
            // An unknown lessonId gives null, and the title line is then left out.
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
                // Shine sweeps start at 550, 710 and 870 ms, left to right. The pop-ins run 150,
                // 250 and 200 ms, so CORRECT appears before ACCURACY.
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
                    // The popUpTo string has to match the complete route template exactly,
                    // placeholders included. With inclusive set, this screen leaves the back stack
                    // too, so Back from the map does not return here.
                    MintButton(text = "CONTINUE", onClick = { nav.navigate("map") { popUpTo("complete/{lessonId}?xp={xp}&correct={correct}&total={total}&accuracy={accuracy}&passed={passed}") { inclusive = true } } })
                    val shineProgress = rememberShineProgress(startDelayMs = 1000)
                    Box(modifier = Modifier.matchParentSize().clip(RoundedCornerShape(16.dp)).shineSweep(shineProgress))
                }
                // Shown only when at least one answer was wrong. With 10 of 10 correct there is
                // nothing to redo.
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
                // Navigates with no popUpTo, so this screen stays on the back stack beneath the
                // new lesson.
                MintButton(text = "RETRY LESSON", onClick = { nav.navigate("lesson/$lessonId") })
                Spacer(Modifier.height(12.dp))
                // Uses the same popUpTo as CONTINUE, so leaving a failed lesson also removes this
                // screen from the back stack.
                GhostButton(text = "BACK TO MAP", onClick = { nav.navigate("map") { popUpTo("complete/{lessonId}?xp={xp}&correct={correct}&total={total}&accuracy={accuracy}&passed={passed}") { inclusive = true } } })
            }

            Spacer(Modifier.height(12.dp))
        }

        // Flash overlay
        if (passed) {
            // Drawn last in the Box so it covers everything else. The alpha is read inside
            // graphicsLayer, so each animation frame only changes the layer and does not rebuild
            // this tree.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = flashAnim.value }
                    .background(GameColors.gold)
            )
        }
    }
}
