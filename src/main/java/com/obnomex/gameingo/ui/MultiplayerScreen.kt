/*
 * Shows one of three views for a head-to-head match: an entry view for creating or joining a room,
 * a lobby with ready toggles and a start button, or a result card. The view model's state and a
 * local inRoom flag decide which one appears. When the view model exposes a match lesson but no
 * result yet, the screen navigates to the match route once, remembering the lesson so it does not
 * navigate again. The child composables call createRoom, joinRoom, setReady, hostStartMatch and
 * leaveRoom on the view model, and the caller updates inRoom alongside each call. pickMatchLesson
 * chooses the lesson the host starts, and backToMap returns to the "map" route.
 */
package com.obnomex.gameingo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.R
import com.obnomex.gameingo.data.World
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.codeStyle
import com.obnomex.gameingo.ui.theme.gameTypography
import com.obnomex.gameingo.ui.theme.glass
import com.obnomex.gameingo.ui.theme.glassMint

/**
 * Picks a view in priority order: a non-null match result comes first, then the lobby when a room
 * is active and the phase is "lobby", and otherwise the entry view. Lobby errors appear below
 * every view except the result card.
 */
@Composable
fun MultiplayerScreen(nav: NavController, vm: GameViewModel) {
    val progress by vm.progress.collectAsState()
    val frost = progress.frost

    val matchLessonId = vm.matchLessonId
    val matchResult = vm.matchResult
    // Records the lesson already navigated to. rememberSaveable keeps it across recreation, so
    // coming back to this screen does not navigate to the same lesson again.
    var navigatedLessonId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on both values, so it reruns when either changes. Example: lesson "L1" appears with no
    // result and the marker is null, so the marker becomes "L1" and the screen navigates. When the
    // result arrives the effect reruns but skips navigation. When the lesson id clears to null the
    // marker resets, so a later match on "L1" navigates again.
    LaunchedEffect(matchLessonId, matchResult) {
        if (matchLessonId == null) {
            navigatedLessonId = null
        } else if (matchResult == null && navigatedLessonId != matchLessonId) {
            navigatedLessonId = matchLessonId
            nav.navigate(Routes.match(matchLessonId))
        }
    }

    // A plain remember, so it is lost on recreation. It lets the lobby branch open right after
    // create or join while vm.relay is still null; LobbyContent then draws nothing until the relay
    // exists.
    var inRoom by remember { mutableStateOf(false) }
    // A new non-null error clears the local flag, so the entry view returns unless vm.relay is
    // still set. Because the effect is keyed on the error value, the same error arriving again
    // does not rerun it.
    LaunchedEffect(vm.lobbyError) {
        if (vm.lobbyError != null) inRoom = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Leaves the room only when a relay exists, then clears the flag and returns to the
            // map.
            TextButton(
                onClick = {
                    if (vm.relay != null) vm.leaveRoom()
                    inRoom = false
                    backToMap(nav)
                },
            ) { Text("‹ BACK", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.weight(1f))
            Text("PLAY VS", style = gameTypography.titleLarge)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(64.dp))
        }

        when {
            // The result takes precedence even while a relay or inRoom still points at a room.
            // Play again only calls leaveRoom and clears inRoom without navigating, so the next
            // view depends on the state leaveRoom leaves behind.
            matchResult != null -> {
                ResultCard(
                    result = matchResult,
                    isHost = vm.matchWasHost,
                    frost = frost,
                    onPlayAgain = {
                        vm.leaveRoom()
                        inRoom = false
                    },
                    onBackToMap = {
                        vm.leaveRoom()
                        inRoom = false
                        backToMap(nav)
                    },
                )
            }
            (inRoom || vm.relay != null) && vm.lobbyPhase == "lobby" -> {
                // Recomputed on every recomposition from the worlds and the completed set. A null
                // value disables the host's start button.
                val matchLesson = pickMatchLesson(vm.worlds, progress.completedLessons)
                LobbyContent(vm = vm, frost = frost, matchLesson = matchLesson, onLeave = {
                    vm.leaveRoom()
                    inRoom = false
                })
            }
            else -> {
                // Both callbacks set inRoom straight after calling the view model, before any
                // relay state exists.
                EntryContent(
                    frost = frost,
                    onCreateRoom = {
                        vm.createRoom()
                        inRoom = true
                    },
                    onJoinRoom = { code ->
                        vm.joinRoom(code)
                        inRoom = true
                    },
                )
            }
        }

        // Hidden while a result is shown, so the result card never has an error line under it.
        vm.lobbyError?.let { error ->
            if (matchResult == null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    error,
                    color = GameColors.red,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Holds only the join code text. It reports the user's choice through the two callbacks and leaves
 * room setup to the caller.
 */
@Composable
private fun EntryContent(
    frost: Int,
    onCreateRoom: () -> Unit,
    onJoinRoom: (String) -> Unit,
) {
    Image(
        painter = painterResource(id = R.drawable.byte_cartoon),
        contentDescription = "Byte",
        modifier = Modifier
            .size(88.dp)
            .padding(top = 8.dp),
    )
    Text("Race a real player", style = gameTypography.headlineMedium, textAlign = TextAlign.Center)
    Text(
        "One lesson, head to head. First correct answer wins each question.",
        color = GameColors.textDim,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = 6.dp, bottom = 20.dp),
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassMint(frost = frost)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Create room", style = gameTypography.titleLarge)
        Text(
            "Host a 1v1 race and share the code with your opponent.",
            color = GameColors.textDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )
        MintButton(text = "Create room", onClick = onCreateRoom)
    }

    Spacer(Modifier.height(16.dp))

    // Uses remember rather than rememberSaveable, so the typed code is lost on recreation or
    // whenever this branch leaves composition.
    var joinCode by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(frost = frost)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Join room", style = gameTypography.titleLarge)
        Text(
            "Enter the 5-letter code your opponent shared.",
            color = GameColors.textDim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )
        OutlinedTextField(
            value = joinCode,
            onValueChange = { typed ->
                joinCode = typed
                    .uppercase()
                    .filter { it.isLetterOrDigit() }
                    .take(5)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = codeStyle(20).copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
            label = { Text("Room code") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = GameColors.textMain,
                unfocusedTextColor = GameColors.textMain,
                cursorColor = GameColors.mint,
                focusedBorderColor = GameColors.mint,
                unfocusedBorderColor = GameColors.rim,
            ),
        )
        Spacer(Modifier.height(12.dp))
        MintButton(
            text = "Join room",
            onClick = { onJoinRoom(joinCode) },
            enabled = joinCode.length == 5,
        )
    }

    Spacer(Modifier.height(20.dp))
    Text(
        "Real players only — rooms run over the 5IN1 relay.",
        color = GameColors.textDim,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Maps the host and guest lobby flags onto "you" and "opponent" using relay.isHost, so a single
 * layout serves both sides.
 */
@Composable
private fun LobbyContent(
    vm: GameViewModel,
    frost: Int,
    matchLesson: Pair<String, Int>?,
    onLeave: () -> Unit,
) {
    // Draws nothing until the relay exists, which can happen when the lobby branch is entered
    // through inRoom alone.
    val relay = vm.relay ?: return
    val isHost = relay.isHost
    val myReady = if (isHost) vm.lobbyHostReady else vm.lobbyGuestReady
    val opponentReady = if (isHost) vm.lobbyGuestReady else vm.lobbyHostReady
    val myRole = if (isHost) "Host" else "Guest"
    val opponentRole = if (isHost) "Guest" else "Host"
    // Starting requires the local side to be the host, the guest to be present and both sides to
    // be ready; the button also needs a lesson. Example: the host is ready and the guest is
    // present but not ready, so canStart is false and the READY hint shows.
    val canStart = isHost && vm.lobbyGuestPresent && vm.lobbyHostReady && vm.lobbyGuestReady

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassMint(frost = frost)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ROOM CODE", color = GameColors.textDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(
            relay.roomCode ?: "—",
            style = codeStyle(44).copy(fontWeight = FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        Text(
            "Share this code — your opponent joins with it.",
            color = GameColors.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )

        Spacer(Modifier.height(20.dp))

        ReadyRow(
            role = "You ($myRole)",
            present = true,
            ready = myReady,
            isLocal = true,
            onToggleReady = { vm.setReady(!myReady) },
        )
        Spacer(Modifier.height(10.dp))
        ReadyRow(
            role = opponentRole,
            present = vm.lobbyGuestPresent || !isHost,
            ready = opponentReady,
            isLocal = false,
            onToggleReady = {},
        )

        Spacer(Modifier.height(20.dp))

        if (isHost) {
            if (!vm.lobbyGuestPresent) {
                Text(
                    "Waiting for guest…",
                    color = GameColors.textDim,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
            }
            MintButton(
                text = "START MATCH",
                onClick = { matchLesson?.let { (lessonId, worldId) -> vm.hostStartMatch(lessonId, worldId) } },
                enabled = canStart && matchLesson != null,
            )
            // Appears only after a guest is present; before that, "Waiting for guest…" explains
            // the disabled button.
            if (vm.lobbyGuestPresent && (!vm.lobbyHostReady || !vm.lobbyGuestReady)) {
                Text(
                    "Both players need to be READY.",
                    color = GameColors.textDim,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // Shows the id of the lesson the host would start, as chosen by pickMatchLesson.
            matchLesson?.let { (lessonId, _) ->
                Text(
                    "Lesson: $lessonId",
                    color = GameColors.textDim,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        } else {
            Text(
                "Waiting for host to start…",
                color = GameColors.textDim,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    Spacer(Modifier.height(16.dp))
    TextButton(onClick = onLeave) {
        Text("LEAVE ROOM", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one row per side. Only the local row gets a toggle button; the opponent's row is read-only
 * text.
 */
@Composable
private fun ReadyRow(
    role: String,
    present: Boolean,
    ready: Boolean,
    isLocal: Boolean,
    onToggleReady: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(role, style = gameTypography.titleMedium)
            Text(
                if (present) "In room" else "Waiting…",
                color = GameColors.textDim,
                fontSize = 13.sp,
            )
        }
        if (isLocal) {
            // Disabled when not present. The local row is always passed present = true, so in
            // practice the button stays enabled.
            Button(
                onClick = onToggleReady,
                enabled = present,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (ready) GameColors.mint else GameColors.cardSolid,
                    contentColor = if (ready) GameColors.panel else GameColors.textMain,
                    disabledContainerColor = GameColors.cardSolid,
                    disabledContentColor = GameColors.locked,
                ),
            ) { Text(if (ready) "READY ✓" else "READY?", fontWeight = FontWeight.Bold) }
        } else {
            Text(
                when {
                    !present -> "—"
                    ready -> "READY ✓"
                    else -> "Not ready"
                },
                color = if (ready) GameColors.mint else GameColors.textDim,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The result holds (winner, hostScore, guestScore). The winner is matched against "draw", "host"
 * and "guest".
 */
@Composable
private fun ResultCard(
    result: Triple<String, Int, Int>,
    isHost: Boolean,
    frost: Int,
    onPlayAgain: () -> Unit,
    onBackToMap: () -> Unit,
) {
    val (winner, hostScore, guestScore) = result
    val side = if (isHost) "host" else "guest"
    // The outcome is relative to the local side. Example: winner "guest" with isHost true gives
    // side "host", so the text is "YOU LOSE". Any other winner string displays as "DRAW".
    val outcome = when (winner) {
        "draw" -> "DRAW"
        "host" -> if (side == "host") "YOU WIN!" else "YOU LOSE"
        "guest" -> if (side == "guest") "YOU WIN!" else "YOU LOSE"
        else -> "DRAW"
    }
    // Gold for "draw", mint for a local win, red for everything else.
    val outcomeColor = when {
        winner == "draw" -> GameColors.gold
        outcome == "YOU WIN!" -> GameColors.mint
        else -> GameColors.red
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassMint(frost = frost)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(
                id = if (outcome == "YOU WIN!") R.drawable.byte_cheer else R.drawable.byte_cartoon,
            ),
            contentDescription = "Byte",
            modifier = Modifier.size(88.dp),
        )
        Text(outcome, style = gameTypography.displayLarge.copy(color = outcomeColor), textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // Scores are always shown host first, whichever side is local.
        Text(
            "$hostScore — $guestScore",
            style = codeStyle(36).copy(fontWeight = FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        Text(
            "HOST  $hostScore  ·  GUEST  $guestScore",
            color = GameColors.textDim,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
        Text(
            "Your XP from the lesson is already banked.",
            color = GameColors.textDim,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
        Spacer(Modifier.height(20.dp))
        MintButton(text = "Play again", onClick = onPlayAgain)
        Spacer(Modifier.height(10.dp))
        TextButton(onClick = onBackToMap) {
            Text("BACK TO MAP", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A full-width primary button whose disabled colours make the locked state visible.
 */
@Composable
private fun MintButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = GameColors.mint,
            contentColor = GameColors.panel,
            disabledContainerColor = GameColors.locked,
            disabledContentColor = GameColors.textDim,
        ),
    ) {
        Text(text, modifier = Modifier.padding(vertical = 4.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Scans worlds and their lessons in list order and returns the first lesson not in the completed
 * set, paired with its world id. If none is found, it falls back to the first lesson of the first
 * world. It returns null only when no lesson is uncompleted and either there are no worlds or the
 * first world has no lessons. Example: worlds [W1: a, b] with completed {a} returns ("b", W1's
 * id).
 */
private fun pickMatchLesson(worlds: List<World>, completed: Set<String>): Pair<String, Int>? {
    for (world in worlds) {
        for (lesson in world.lessons) {
            if (lesson.lessonId !in completed) return lesson.lessonId to world.worldId
        }
    }
    val firstWorld = worlds.firstOrNull() ?: return null
    val firstLesson = firstWorld.lessons.firstOrNull() ?: return null
    return firstLesson.lessonId to firstWorld.worldId
}

/**
 * Pops back to an existing "map" entry and keeps it. If "map" is not on the back stack,
 * popBackStack returns false and a new map destination is pushed instead.
 */
internal fun backToMap(nav: NavController) {
    if (!nav.popBackStack("map", inclusive = false)) {
        nav.navigate("map")
    }
}
