/*
 * Draws the profile, streak, leagues and settings screens, all inside PlayerScreen's back row and
 * scrolling column. Each screen collects the view model's progress and lays its figures out with
 * FigureRow cards. The streak and leagues screens compare stored date keys with the current date
 * and show 0 for counters from another day or week. Settings hands each change to a suspending
 * helper launched in the composition's scope. The frost slider saves only on release, export and
 * import go through local text states, and the reset navigates on Dispatchers.Main.immediate.
 */
package com.obnomex.gameingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.gameTypography
import com.obnomex.gameingo.ui.theme.glass
import com.obnomex.gameingo.ui.theme.glassMint
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(nav: NavController, vm: GameViewModel) {
    // A delegated state read, so the profile recomposes whenever saved progress changes.
    val p by vm.progress.collectAsState()
    PlayerScreen(nav, "Profile") {
        Column(
            Modifier.fillMaxWidth().popIn().glassMint(frost = p.frost).padding(20.dp).semantics(mergeDescendants = true) {},
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("LEVEL ${p.level}", style = gameTypography.headlineMedium)
            Text("${p.xpIntoLevel} / 100 XP into the level", color = GameColors.textDim, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            // Every level is 100 XP, so xpIntoLevel is the bar's percentage.
            Box(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp)).background(GameColors.panel)) {
                // Example: 37 XP into the level fills 0.37 of the track width.
                Box(Modifier.fillMaxWidth(p.xpIntoLevel / 100f).height(12.dp).background(GameColors.mint))
            }
        }
        // Each FigureRow call takes the frost followed by label-to-value pairs.
        FigureRow(p.frost, "TOTAL XP" to "${p.xp}", "GEMS" to "💎 ${p.gems}")
        FigureRow(p.frost, "STREAK" to "🔥 ${p.streakDays}", "LESSONS COMPLETED" to "${p.completedLessons.size}")
        // Shows the stored percentage next to the raw first-try counts it is drawn from.
        FigureRow(
            p.frost,
            "FIRST-TRY ACCURACY" to "${p.firstTryAccuracy}% (${p.firstTryCorrect}/${p.firstTryTotal})",
            "CORRECT ANSWERS" to "${p.correctTotal}/${p.totalTotal}",
        )
    }
}

@Composable
fun StreakScreen(nav: NavController, vm: GameViewModel) {
    // LocalDate.toString gives the ISO form, for example 2-digit month and day, so the match holds
    // only when todayDate is stored in that form.
    val p by vm.progress.collectAsState()
    // The daily counters belong to todayDate; from another day they read as 0.
    val isToday = p.todayDate == LocalDate.now().toString()
    PlayerScreen(nav, "Streak") {
        Column(
            Modifier.fillMaxWidth().popIn().glassMint(frost = p.frost).padding(20.dp).semantics(mergeDescendants = true) {},
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔥 ${p.streakDays}-day streak", style = gameTypography.headlineMedium)
            // An empty lastPlayDate means no lesson has been played yet.
            Text(
                if (p.lastPlayDate.isEmpty()) "No lesson played yet" else "Last played ${p.lastPlayDate}",
                color = GameColors.textDim,
                fontSize = 14.sp,
            )
        }
        // Both daily figures fall back to 0 when todayDate is not today's date.
        FigureRow(
            p.frost,
            "LESSONS TODAY" to "${if (isToday) p.lessonsToday else 0}",
            "XP TODAY" to "${if (isToday) p.xpToday else 0}",
        )
    }
}

@Composable
fun LeaguesScreen(nav: NavController, vm: GameViewModel) {
    val p by vm.progress.collectAsState()
    // This week's Monday, computed as ProgressStore does; xpWeek counts only for that week.
    val today = LocalDate.now()
    // dayOfWeek.value runs from 1 on Monday to 7 on Sunday, so subtracting value − 1 days lands on
    // Monday. Example: a Thursday (4) steps back 3 days, and a Sunday steps back 6.
    val monday = today.minusDays((today.dayOfWeek.value - 1).toLong()).toString()
    PlayerScreen(nav, "Leagues") {
        // The saved weekly XP shows only when weekStart equals this Monday's ISO string; otherwise
        // 0 is shown.
        FigureRow(p.frost, "XP THIS WEEK" to "${if (p.weekStart == monday) p.xpWeek else 0}", "WEEK STARTED" to monday)
        Text(
            "No other players in your league.",
            color = GameColors.textDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun SettingsScreen(nav: NavController, vm: GameViewModel) {
    val p by vm.progress.collectAsState()
    // Every settings write runs in this scope, so a write still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Re-seeded whenever the saved frost changes; dragging only moves this state until release.
    val sliderFrost = remember(p.frost) { mutableFloatStateOf(p.frost.toFloat()) }
    val exportText = remember { mutableStateOf("") }
    val importText = remember { mutableStateOf("") }
    val importMessage = remember { mutableStateOf("") }
    PlayerScreen(nav, "Settings") {
        Column(Modifier.fillMaxWidth().glass(frost = p.frost).padding(20.dp)) {
            // Each switch launches its own write. The shown state follows p once the store emits,
            // not the tap itself.
            SettingSwitch("Sound", p.soundOn) { on -> scope.launch { setSoundSetting(vm, on) } }
            SettingSwitch("Music", p.musicOn) { on -> scope.launch { setMusicSetting(vm, on) } }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Frost", style = gameTypography.titleMedium, modifier = Modifier.weight(1f))
                // The label truncates the slider's float, so 42.9 shows as 42.
                Text("${sliderFrost.floatValue.toInt()}", color = GameColors.textDim, fontSize = 14.sp)
            }
            // Saves only when the drag ends. The state object itself is passed, so the saved value
            // is the one held at release.
            Slider(
                value = sliderFrost.floatValue,
                onValueChange = { sliderFrost.floatValue = it },
                valueRange = 0f..100f,
                onValueChangeFinished = { scope.launch { setFrostSetting(vm, sliderFrost) } },
                colors = SliderDefaults.colors(thumbColor = GameColors.mint, activeTrackColor = GameColors.mint, inactiveTrackColor = GameColors.panel),
            )
        }
        Column(
            Modifier.fillMaxWidth().glass(frost = p.frost).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Backup", style = gameTypography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Export fills exportText, and the JSON becomes selectable once the text is non-empty.
            MintButton("EXPORT", { scope.launch { exportSettingsJson(vm, exportText) } })
            if (exportText.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                SelectionContainer { JsonText(exportText.value) }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = importText.value,
                onValueChange = { importText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Paste an export") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = GameColors.textMain,
                    unfocusedTextColor = GameColors.textMain,
                    cursorColor = GameColors.mint,
                    focusedBorderColor = GameColors.mint,
                    unfocusedBorderColor = GameColors.rim,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // Disabled while the paste field is empty or whitespace. The helper gets the import
            // text state and the message state.
            MintButton("IMPORT", { scope.launch { importSettingsJson(vm, importText, importMessage) } }, enabled = importText.value.isNotBlank())
            if (importMessage.value.isNotEmpty()) {
                // The colour depends on the message's wording: any text starting with "Imported"
                // is mint and everything else is red.
                Text(
                    importMessage.value,
                    color = if (importMessage.value.startsWith("Imported")) GameColors.mint else GameColors.red,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        // Main.immediate: the navigation after the store write must run on the main thread, also where
        // the scope's dispatcher resumes on the writer's thread (Compose UI tests).
        TextButton(onClick = { scope.launch(Dispatchers.Main.immediate) { resetAllAndReturn(vm, nav) } }) {
            Text("RESET ALL PROGRESS", color = GameColors.red, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The shared frame: a back row to the map like MultiplayerScreen's, then the screen's cards. */
@Composable
private fun PlayerScreen(nav: NavController, title: String, content: @Composable ColumnScope.() -> Unit) {
    // spacedBy puts 16 dp between the back row and each card the screen adds.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The two equal-weight spacers centre the title. The fixed 64 dp on the right stands
        // against the back button on the left to keep the title near the middle.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Back always goes through backToMap, whichever screen is showing.
            TextButton(onClick = { backToMap(nav) }) { Text("‹ BACK", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.weight(1f))
            Text(title, style = gameTypography.titleLarge)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(64.dp))
        }
        content()
    }
}

/** Two labelled figures side by side; each card merges its label and value for accessibility. */
@Composable
private fun FigureRow(frost: Int, vararg figures: Pair<String, String>) {
    // Each figure takes weight 1, so the figures split the row evenly whatever their count. The
    // pop-ins are staggered 80 ms apart, starting at 80.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        figures.forEachIndexed { i, (label, value) ->
            Column(
                Modifier.weight(1f).popIn(delayMs = 80 * (i + 1)).glass(frost = frost, radius = 16)
                    .padding(horizontal = 8.dp, vertical = 14.dp).semantics(mergeDescendants = true) {},
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(label, color = GameColors.textDim, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(value, color = GameColors.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
    }
}

/** A whole-row toggle; the Switch only draws the state. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row owns the click: toggleable calls onChange with the opposite of checked. The Switch
    // gets a null onCheckedChange so it takes no input of its own.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = gameTypography.titleMedium, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = GameColors.mint, checkedThumbColor = GameColors.panel),
        )
    }
}
