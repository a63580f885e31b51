/*
 * Builds the first-run placement screen, the course map with its bottom sheets, and the
 * chest-opening overlay. OnboardingScreen offers two placement cards, each with a start world
 * index, and hands the tapped one to completeOnboarding on the main dispatcher. MapScreen collects
 * the view model's progress and picks the shown world from a saveable pick or the saved start
 * world. It keeps three local states: the open sheet, a toast text, and whether the chest ceremony
 * is up. Sheets draw through SheetContent inside SheetFrame, and their links go through `go`,
 * which closes the sheet before navigating. ChestCeremony moves from Tapping to Opening to Opened
 * and then calls back to claim the chest.
 */
package com.obnomex.gameingo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.R
import com.obnomex.gameingo.data.Content
import com.obnomex.gameingo.data.World
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.gameTypography
import com.obnomex.gameingo.ui.theme.glass
import com.obnomex.gameingo.ui.theme.glassMint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A new player's first screen: picks where in the course to start. */
@Composable
fun OnboardingScreen(nav: NavController, vm: GameViewModel) {
    // Read through collectAsState, so the cards recompose with the new frost whenever progress
    // changes.
    val frost = vm.progress.collectAsState().value.frost
    // Main.immediate: navigate() after the DataStore write must run on the main thread, also where
    // the scope's dispatcher resumes on the writer's thread (Compose UI tests).
    val scope = rememberCoroutineScope()
    // Each option carries the world index it starts from, 0 or 2. getOrNull supplies the fallback
    // wording when the list has fewer worlds than that index, but the index passed on stays the
    // same.
    val options = listOf(
        PlacementOption("Start from the beginning", "New to C++? Begin with ${vm.worlds.getOrNull(0)?.title ?: "the basics"}.", 0),
        PlacementOption("I know some C++", "Skip ahead to ${vm.worlds.getOrNull(2)?.title ?: "world 3"}.", 2),
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.byte_cartoon), contentDescription = "Byte", modifier = Modifier.size(120.dp).popIn())
        Text("Where do you want to start?", style = gameTypography.headlineMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // Cards pop in one after another, the first after 100 ms and the second after 180 ms. Only
        // the first card gets the mint glass; the others get plain glass.
        options.forEachIndexed { i, option ->
            Column(
                Modifier.fillMaxWidth().padding(bottom = 12.dp).popIn(delayMs = 100 + i * 80)
                    .then(if (i == 0) Modifier.glassMint(frost) else Modifier.glass(frost))
                    .bouncyClickable { scope.launch(Dispatchers.Main.immediate) { completeOnboarding(vm, option, nav) } }
                    .padding(20.dp),
            ) {
                Text(option.title, style = gameTypography.titleLarge)
                Text(option.detail, color = GameColors.textDim, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** The course map: top bar, the shown world's lesson path with its chest, and the bottom sheets. */
@Composable
fun MapScreen(nav: NavController, vm: GameViewModel) {
    // A delegated state read, so every use of progress below recomposes the map when the store
    // emits.
    val progress by vm.progress.collectAsState()
    val scope = rememberCoroutineScope()
    // Null until the WORLDS sheet picks one, so the map follows the saved start world.
    var picked by rememberSaveable { mutableStateOf<Int?>(null) }
    // A pick from the WORLDS sheet wins over progress.startWorld. If no world has that id, the map
    // falls back to the first world, and with no worlds at all nothing is drawn. Example: picked
    // is null and startWorld is 2, so the world whose worldId is 2 is shown.
    val world = vm.worlds.firstOrNull { it.worldId == (picked ?: progress.startWorld) } ?: vm.worlds.firstOrNull() ?: return
    // Plain remember, unlike picked, so the open sheet is not kept across activity recreation.
    // toast and chestCeremony stay MutableState objects because claimChest receives them directly.
    var sheet by remember { mutableStateOf(MapSheet.NONE) }
    val toast = remember { mutableStateOf<String?>(null) }
    val chestCeremony = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // Scroll position as a fraction from 0 to 1, fed to MapScreenBgScrollCollector.
    // coerceAtLeast(1) keeps the divisor non-zero when the path does not scroll, which gives 0.
    // Example: 300 of a 600 px maximum gives 0.5.
    LaunchedEffect(scroll) {
        snapshotFlow { scroll.value.toFloat() / scroll.maxValue.coerceAtLeast(1) }.collect(MapScreenBgScrollCollector(vm))
    }
    // Keyed on the text, so each new message restarts the 2.5 s timer. Setting the same text again
    // while it is still shown does not restart it.
    LaunchedEffect(toast.value) {
        if (toast.value != null) { delay(2500); toast.value = null }
    }
    // Any open sheet is closed first, so the sheet state is NONE when the route changes.
    val go: (String) -> Unit = { sheet = MapSheet.NONE; nav.navigate(it) }
    val completed = progress.completedLessons

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp).glass(progress.frost, 18).padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hearts and gems are display only. The streak count opens the streak screen and
                // the level text opens the profile.
                Text("❤️ ${progress.hearts}", fontWeight = FontWeight.Bold, color = GameColors.red)
                Text("🔥 ${progress.streakDays}", fontWeight = FontWeight.Bold, color = GameColors.gold, modifier = Modifier.bouncyClickable { go(Routes.STREAK) })
                Text("💎 ${progress.gems}", fontWeight = FontWeight.Bold, color = GameColors.mint)
                Text("Lv ${progress.level} · ${progress.xpIntoLevel}/100 XP", fontWeight = FontWeight.Bold, modifier = Modifier.bouncyClickable { go(Routes.PROFILE) })
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // worldId is zero-based, so world 0 is labelled WORLD 1.
                    Text("WORLD ${world.worldId + 1}", color = GameColors.textDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(world.title, style = gameTypography.headlineMedium, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Worked out from all completed lessons rather than this world's. It matches a
                    // node here only when the next lesson belongs to the shown world; when it is
                    // null, no node is gold.
                    val next = Content.nextLesson(completed)?.lessonId
                    // The offset follows the index: i % 4 picks 0, 56, 0 and -56 dp. Example: the
                    // sixth lesson (i = 5) gives 1, so it sits 56 dp to the right. Every node,
                    // whatever its state, navigates to its lesson route when tapped.
                    world.lessons.forEachIndexed { i, lesson ->
                        val done = lesson.lessonId in completed
                        val size = if (lesson.isBoss) 88.dp else 68.dp
                        // Nodes zigzag left and right like a trail.
                        Column(
                            Modifier.offset(x = listOf(0, 56, 0, -56)[i % 4].dp).padding(bottom = 20.dp).popIn(delayMs = i * 60)
                                .bouncyClickable { go(Routes.lesson(lesson.lessonId)) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Fill colour priority: done is mint, then the next lesson is gold,
                            // else locked. The border marks bosses red whatever their state.
                            Box(
                                Modifier.size(size).clip(CircleShape)
                                    .background(if (done) GameColors.mint else if (lesson.lessonId == next) GameColors.gold else GameColors.locked)
                                    .border(3.dp, if (lesson.isBoss) GameColors.red else GameColors.rim, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Icon precedence is done, then boss, then next, then lock. A boss
                                // that is the next lesson therefore shows 👾 on a gold fill.
                                Text(if (done) "✓" else if (lesson.isBoss) "👾" else if (lesson.lessonId == next) "▶" else "🔒",
                                    fontSize = if (lesson.isBoss) 34.sp else 26.sp, fontWeight = FontWeight.Bold, color = GameColors.panel)
                            }
                            Text(lesson.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                    // claimedChests stores world ids as strings, so the int id is converted before
                    // the lookup.
                    val claimed = world.worldId.toString() in progress.claimedChests
                    // True when every lesson of the world is in completed. A world with no lessons
                    // counts as ready, because all is true on an empty list.
                    val ready = world.lessons.all { it.lessonId in completed }
                    // A claimed chest still answers a tap, and claimChest then reports it as already claimed.
                    Column(
                        Modifier.padding(top = 8.dp, bottom = 24.dp).semantics(mergeDescendants = true) { contentDescription = "Chest" }
                            .then(when {
                                // claimed is checked before ready, so a claimed chest skips the
                                // ceremony and goes straight to claimChest. A ready, unclaimed
                                // chest opens the ceremony. Otherwise the chest takes no taps.
                                claimed -> Modifier.bouncyClickable { scope.launch { claimChest(vm, world, toast, chestCeremony) } }
                                ready -> Modifier.bouncyClickable { chestCeremony.value = true }
                                else -> Modifier
                            }),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The mint highlight shows only on a chest that can be opened now: ready
                        // and not yet claimed.
                        Box(Modifier.size(92.dp).then(if (ready && !claimed) Modifier.glassMint(progress.frost) else Modifier.glass(progress.frost)), contentAlignment = Alignment.Center) {
                            // The gift stays at 40% opacity until every lesson is done, whether or
                            // not it was claimed.
                            Text("🎁", fontSize = 44.sp, modifier = Modifier.graphicsLayer { alpha = if (ready) 1f else 0.4f })
                        }
                        Text("🎁 Chest", style = gameTypography.titleMedium, modifier = Modifier.padding(top = 4.dp))
                        // Same precedence as the click handling: claimed first, then ready.
                        Text(if (claimed) "Claimed" else if (ready) "Tap to open!" else "Finish every lesson to open", style = gameTypography.bodySmall)
                    }
                }
                // Drawn inside the middle Box after the path, so a sheet covers the map area but
                // leaves the top and tab bars usable. Picking a world sets picked and closes the
                // sheet in one step.
                if (sheet != MapSheet.NONE) SheetContent(sheet, nav, vm, world, { picked = it; sheet = MapSheet.NONE }, { sheet = MapSheet.NONE }, go)
                // The toast sits at the bottom of the map area, above the tab bar, until the 2.5 s
                // effect clears it.
                toast.value?.let {
                    Text(it, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp).popIn()
                        .glassMint(progress.frost, 16).padding(horizontal = 18.dp, vertical = 10.dp))
                }
            }
            // drop(1) leaves out the first MapSheet entry, and each remaining entry's name becomes
            // its tab label. Tapping the open tab again closes it.
            Row(Modifier.fillMaxWidth().padding(12.dp).glass(progress.frost, 18).padding(vertical = 4.dp)) {
                MapSheet.entries.drop(1).forEach { s ->
                    Text(
                        s.name, fontWeight = FontWeight.Bold, fontSize = 14.sp, textAlign = TextAlign.Center,
                        color = if (sheet == s) GameColors.mint else GameColors.textMain,
                        modifier = Modifier.weight(1f).bouncyClickable { sheet = if (sheet == s) MapSheet.NONE else s }.padding(vertical = 12.dp),
                    )
                }
            }
        }
        // Placed last in the outer Box, so it covers the bars as well as the map. The claim runs
        // in the map's scope with the same toast and chestCeremony states as a direct tap.
        if (chestCeremony.value) ChestCeremony(progress.frost) { scope.launch { claimChest(vm, world, toast, chestCeremony) } }
    }
}

/**
 * Collects progress itself rather than taking it from MapScreen, and draws the sheet that matches
 * the open tab.
 */
@Composable
private fun SheetContent(sheet: MapSheet, nav: NavController, vm: GameViewModel, world: World, onPick: (Int) -> Unit, onDismiss: () -> Unit, go: (String) -> Unit) {
    val progress by vm.progress.collectAsState()
    when (sheet) {
        // The shown world's id is passed so its row can carry the ▶ marker.
        MapSheet.WORLDS -> WorldsSheet(vm.worlds, progress.completedLessons, world.worldId, onPick, onDismiss)
        MapSheet.BOOK -> SheetFrame("BOOK · ${world.title}", onDismiss) {
            // Only finished lessons of the shown world are listed. When none are finished, only
            // the hint text shows.
            val done = world.lessons.filter { it.lessonId in progress.completedLessons }
            if (done.isEmpty()) Text("Finish a lesson to practise it here.", color = GameColors.textDim, fontSize = 14.sp)
            // Practice mode starts only from here.
            done.forEach { SheetRow("📖 ${it.title}", "Practice") { onDismiss(); nav.navigate(Routes.lesson(it.lessonId, practice = true)) } }
        }
        MapSheet.FEED -> SheetFrame("FEED", onDismiss) {
            // The Today and This week rows have empty click handlers; only the streak and leagues
            // rows navigate.
            SheetRow("Today", "${progress.xpToday} XP · ${progress.lessonsToday} lessons") {}
            SheetRow("This week", "${progress.xpWeek} XP") {}
            SheetRow("🔥 Streak", "${progress.streakDays} days") { go(Routes.STREAK) }
            SheetRow("🏆 Leagues", "›") { go(Routes.LEAGUES) }
        }
        // Each link goes through go, so the sheet is closed before leaving the map.
        MapSheet.MORE -> SheetFrame("MORE", onDismiss) {
            SheetRow("👤 Profile", "›") { go(Routes.PROFILE) }
            SheetRow("⚙️ Settings", "›") { go(Routes.SETTINGS) }
            SheetRow("⚔️ Multiplayer", "›") { go(Routes.MULTIPLAYER) }
        }
        // Nothing to draw; MapScreen already skips the call when no sheet is open.
        MapSheet.NONE -> Unit
    }
}

/** The WORLDS sheet: every world with its lessons done/total; a tap shows that world. */
@Composable
fun WorldsSheet(worlds: List<World>, completed: Set<String>, shownWorld: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // Example: a world with id 1 and 3 of its 5 lessons done reads "2. title" with "3/5", prefixed
    // by ▶ when it is the shown world.
    SheetFrame("WORLDS", onDismiss) {
        worlds.forEach { w ->
            val done = w.lessons.count { it.lessonId in completed }
            SheetRow("${if (w.worldId == shownWorld) "▶ " else ""}${w.worldId + 1}. ${w.title}", "$done/${w.lessons.size}") { onPick(w.worldId) }
        }
    }
}

/**
 * The frame takes no frost, so glassMint runs with its own default for that argument.
 */
@Composable
private fun SheetFrame(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A tap on the scrim closes the sheet; taps on the sheet itself stop there.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).pointerInput(Unit) { detectTapGestures { onDismiss() } }, contentAlignment = Alignment.BottomCenter) {
        // The inner empty tap detector consumes taps on the sheet, so they never reach the scrim's
        // dismiss handler. The column scrolls when the content is taller than the screen.
        Column(
            Modifier.fillMaxWidth().padding(12.dp).popIn().glassMint(radius = 22).pointerInput(Unit) { detectTapGestures { } }
                .verticalScroll(rememberScrollState()).padding(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = gameTypography.titleLarge, modifier = Modifier.weight(1f))
                // The ✕ calls the same onDismiss as a tap on the scrim.
                Text("✕", fontSize = 18.sp, modifier = Modifier.bouncyClickable(onClick = onDismiss).padding(8.dp))
            }
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * The whole row is one click target, with the value drawn in mint at the right.
 */
@Composable
private fun SheetRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).glass(radius = 14).bouncyClickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = gameTypography.titleMedium, modifier = Modifier.weight(1f))
        Text(value, color = GameColors.mint, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/** Tap the chest, watch the lid fly and the gems count up to 20, then claim. */
@Composable
private fun ChestCeremony(frost: Int, onClaim: () -> Unit) {
    // Three phases. Tapping waits for a tap, Opening runs the lid animation, and Opened runs the
    // burst and the gem count.
    var phase by remember { mutableStateOf(ChestPhase.Tapping) }
    val lid = remember { Animatable(0f) }
    val burst = remember { Animatable(0f) }
    val gemClock = remember { Animatable(0f) }
    // Keyed on phase, so every change cancels the running effect and starts the branch for the new
    // phase. Opening sets Opened only after animateLid returns, which relaunches the effect.
    LaunchedEffect(phase) {
        when (phase) {
            ChestPhase.Opening -> { animateLid(lid); phase = ChestPhase.Opened }
            // The burst runs in a child coroutine so it plays at the same time as the gem count.
            ChestPhase.Opened -> { launch { animateBurst(burst) }; animateGemClock(gemClock) }
            ChestPhase.Tapping -> Unit
        }
    }
    // The empty tap detector takes taps on the dim backdrop, so the map underneath cannot be
    // touched while the ceremony is shown.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        // The card is clickable only in Tapping, so later taps cannot restart the opening.
        Column(
            Modifier.padding(24.dp).fillMaxWidth().popIn().glassMint(frost)
                .then(if (phase == ChestPhase.Tapping) Modifier.bouncyClickable { phase = ChestPhase.Opening } else Modifier).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(if (phase == ChestPhase.Opened) "Chest opened!" else "World chest", style = gameTypography.headlineMedium)
            // The gold ring scales with burst and fades as 1 minus burst: at 0.5 it is half size
            // and half opacity, and at 1 it is full size and invisible.
            Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                // The burst ring grows and fades; the lid lifts and tilts off the box.
                Box(Modifier.size(150.dp).graphicsLayer { scaleX = burst.value; scaleY = burst.value; alpha = 1f - burst.value }
                    .clip(CircleShape).background(GameColors.gold))
                // At lid 1 the gift rises 36 px and turns 25° counter-clockwise; at 0 it rests in
                // place.
                Text("🎁", fontSize = 72.sp, modifier = Modifier
                    .graphicsLayer { translationY = -36f * lid.value; rotationZ = -25f * lid.value }
                    .then(if (phase == ChestPhase.Tapping) Modifier.breathe(0.06f) else Modifier))
            }
            if (phase == ChestPhase.Opened) {
                // The count truncates gemClock × 20: at 0.5 it reads +10, at 1.0 it reads +20.
                Text("💎 +${(gemClock.value * 20).toInt()}", style = gameTypography.displayLarge.copy(color = GameColors.mint))
                Spacer(Modifier.height(16.dp))
                // CLAIM appears only after opening, and its tap calls the onClaim passed in by
                // MapScreen.
                MintButton("CLAIM", onClaim)
            } else {
                Text("Tap to open", color = GameColors.textDim, fontSize = 15.sp)
            }
        }
    }
}
