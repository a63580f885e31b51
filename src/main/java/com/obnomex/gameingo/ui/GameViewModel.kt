/*
 * Keeps the game's saved progress and its two-player session state for the UI. Progress mirrors
 * every emission of ProgressStore's flow into a StateFlow, and several suspend actions also write
 * back the snapshot the store returns, so the UI updates without waiting for the flow. Multiplayer
 * holds one RelayClient whose relayEvents callbacks update Compose state. The host validates every
 * move through its Match and broadcasts the resulting MatchState, while a guest only forwards
 * moves and finishes and mirrors what the host sends. leaveRoom returns all lobby and match fields
 * to their starting values.
 */
package com.obnomex.gameingo.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obnomex.gameingo.data.Content
import com.obnomex.gameingo.data.Progress
import com.obnomex.gameingo.data.ProgressStore
import com.obnomex.gameingo.data.World
import com.obnomex.gameingo.lesson.LessonResult
import com.obnomex.gameingo.mp.Match
import com.obnomex.gameingo.mp.MatchState
import com.obnomex.gameingo.mp.RelayClient
import com.obnomex.gameingo.mp.RelayEvents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameViewModel(app: Application) : AndroidViewModel(app) {
    private val store = ProgressStore(app)

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    var worlds = emptyList<World>()
        private set

    init {
        worlds = Content.load(app)
        // The collector runs for the view model's lifetime, so later writes by the store,
        // including the pass-throughs below, reach progress this way.
        viewModelScope.launch { store.flow.collect { _progress.value = it } }
        // Refill hearts as soon as the view model is created.
        viewModelScope.launch { _progress.value = store.withRefilledHearts() }
    }

    suspend fun loseHeart() { _progress.value = store.loseHeart() }

    /**
     * The store's result is returned as is and progress is not set here, so the UI sees the change
     * only once the store's flow emits it.
     */
    suspend fun recordAnswer(firstTry: Boolean, correct: Boolean) = store.recordAnswer(firstTry, correct)

    suspend fun finishLesson(lessonId: String, result: LessonResult): LessonResult {
        // Gems are 5 only when the lesson passed, else 0; for example, a passed result earning 30
        // xp calls completeLesson(lessonId, 30, 5). The same result is returned so callers can
        // keep using it.
        _progress.value = store.completeLesson(lessonId, xpEarned = result.xpEarned, gemsEarned = if (result.passed) 5 else 0)
        return result
    }

    /** Returns true if the chest was freshly opened. */
    suspend fun claimChest(worldId: String): Boolean {
        // The checks run in order and each failure returns false without touching the store:
        // already claimed, unknown world, or any lesson not yet completed. A world with no lessons
        // passes the last check, since any on an empty list is false.
        val p = store.current()
        if (worldId in p.claimedChests) return false
        // World ids are compared as strings, so "3" matches a world whose worldId is 3.
        val world = worlds.firstOrNull { it.worldId.toString() == worldId } ?: return false
        if (world.lessons.any { it.lessonId !in p.completedLessons }) return false
        _progress.value = store.claimChest(worldId, 20)
        return true
    }

    /**
     * These only delegate; any change to progress arrives through the store's flow collector.
     */
    suspend fun setOnboarded(startWorld: Int) = store.setOnboarded(startWorld)
    suspend fun setSound(on: Boolean) = store.setSound(on)
    suspend fun setMusic(on: Boolean) = store.setMusic(on)
    suspend fun setFrost(value: Int) = store.setFrost(value)
    suspend fun resetAll() = store.resetAll()
    suspend fun exportJson() = store.exportJson()
    suspend fun importJson(text: String) = store.importJson(text)

    // ── Multiplayer ──────────────────────────────────────────────────────────

    var relay by mutableStateOf<RelayClient?>(null); private set
    var match by mutableStateOf<Match?>(null); private set
    var matchWasHost by mutableStateOf(false); private set

    /**
     * Starts at "lobby" and afterwards holds whatever phase the relay reports in onLobby.
     */
    var lobbyPhase by mutableStateOf("lobby"); private set
    var lobbyHostReady by mutableStateOf(false); private set
    var lobbyGuestReady by mutableStateOf(false); private set
    var lobbyGuestPresent by mutableStateOf(false); private set
    var lobbyError by mutableStateOf<String?>(null); private set

    var matchLessonId by mutableStateOf<String?>(null); private set
    var matchResult by mutableStateOf<Triple<String, Int, Int>?>(null); private set   // winner, hostScore, guestScore
    var matchState by mutableStateOf(MatchState()); private set
    /** Scroll position of the battle backdrop as a fraction. Kept outside MatchState. */
    var bgScrollFraction by mutableStateOf(0f)

    /**
     * Every callback reads the current relay field, so events act on whichever client is now
     * stored there.
     */
    private val relayEvents = object : RelayEvents {
        override fun onRoomCreated(code: String) { lobbyPhase = "lobby" }
        override fun onLobby(phase: String, hostReady: Boolean) {
            lobbyPhase = phase; lobbyHostReady = hostReady
            // The guest is counted present when this client is itself the guest, even before the
            // relay reports one.
            relay?.let { lobbyGuestReady = it.guestReady; lobbyGuestPresent = it.isGuest || it.guestPresent }
        }
        override fun onMatchStarted(lessonId: String, worldId: Int) {
            matchLessonId = lessonId
            matchResult = null
            matchWasHost = relay?.isHost == true
            // With an unknown lesson id the lesson id and result are still updated, but match
            // keeps its previous value.
            val lesson = Content.lesson(lessonId) ?: return
            val m = Match(lesson.questions, isHost = relay?.isHost == true)
            // Only the host sends the decided result; a guest learns it through onResult.
            m.onDecided = { winner, hs, gs ->
                matchResult = Triple(winner, hs, gs)
                if (relay?.isHost == true) relay?.hostSendResult(winner, hs, gs)
            }
            m.onChanged = { matchState = m.currentState() }
            match = m
        }
        override fun onMove(pid: String, questionIndex: Int, optionIndex: Int, tiles: List<String>?, hearts: Int) {
            val m = match ?: return
            val r = relay ?: return
            // Moves are only meaningful on the host: the guest's hearts are stored before
            // validation, then the full state is broadcast so both sides share one MatchState.
            if (!r.isHost) return
            m.guestHearts = hearts
            m.validate(pid, r.myPid, questionIndex, optionIndex, tiles)
            r.hostBroadcastState(m.currentState())
        }
        override fun onState(state: MatchState) {
            match?.applyState(state)
            // Set after applyState, whose onChanged would put back the guest's untracked (zero) progress.
            matchState = state
        }
        override fun onResult(winner: String, hostScore: Int, guestScore: Int) {
            matchResult = Triple(winner, hostScore, guestScore)
        }
        override fun onFinished(pid: String, passed: Boolean) {
            // opponent hit "finish" — host decides the result
            val m = match ?: return
            val r = relay ?: return
            if (!r.isHost) return
            // The first argument is false for the opponent's finish; the host's own finish passes
            // true in matchFinished.
            m.noteFinished(false, passed)
            r.hostBroadcastState(m.currentState())
        }
        override fun onPeerLeft(role: String) {
            match?.notePeerLeft()
            // During a match only the match is told; in the lobby an error is set first, and
            // leaveRoom leaves lobbyError in place so the message stays visible.
            if (match == null) {
                lobbyError = if (role == "host") "The host left the room." else "The guest left the room."
                leaveRoom()
            }
        }
        override fun onJoinFailed(message: String) {
            lobbyError = message
            // The failed client is dropped without leaveRoom being called.
            relay = null
        }
    }

    fun createRoom() {
        lobbyError = null
        // A room still open is left first, so its socket doesn't outlive the new one.
        relay?.leaveRoom()
        val r = RelayClient(relayEvents)
        relay = r
        r.createRoom()
    }

    fun joinRoom(code: String) {
        lobbyError = null
        relay?.leaveRoom()
        val r = RelayClient(relayEvents)
        relay = r
        r.joinRoom(code)
    }

    /** The room is left with the view model, so its socket and ping don't outlive the app. */
    override fun onCleared() { relay?.leaveRoom() }

    /**
     * matchState, bgScrollFraction and lobbyError are not reset here.
     */
    fun leaveRoom() {
        relay?.leaveRoom()
        relay = null
        match = null
        matchLessonId = null
        matchResult = null
        matchWasHost = false
        lobbyPhase = "lobby"
        lobbyHostReady = false
        lobbyGuestReady = false
        lobbyGuestPresent = false
    }

    fun setReady(ready: Boolean) {
        relay?.setReady(ready)
        // The local flag changes at once instead of waiting for the next onLobby.
        if (relay?.isHost == true) lobbyHostReady = ready
        if (relay?.isGuest == true) lobbyGuestReady = ready
    }

    fun hostStartMatch(lessonId: String, worldId: Int) {
        relay?.hostStartMatch(lessonId, worldId)
    }

    /** An answer from this client. The host validates its own through the shared
     * engine and folds the result into the broadcast state; a guest forwards to
     * the host. */
    fun matchAnswer(questionIndex: Int, optionIndex: Int, tiles: List<String>?, hearts: Int) {
        val r = relay ?: return
        val m = match ?: return
        // The host validates its own move with its pid for both players before broadcasting;
        // hearts are set after validation here, the reverse of onMove.
        if (r.isHost) {
            m.validate(r.myPid, r.myPid, questionIndex, optionIndex, tiles)
            m.hostHearts = hearts
            r.hostBroadcastState(m.currentState())
        } else {
            r.sendMove(questionIndex, optionIndex, tiles, hearts)
        }
    }

    /**
     * Mirrors matchAnswer: the host records its finish and broadcasts, while a guest only notifies
     * the host, which handles it in onFinished.
     */
    fun matchFinished(passed: Boolean) {
        val r = relay ?: return
        val m = match ?: return
        if (r.isHost) {
            m.noteFinished(true, passed)
            r.hostBroadcastState(m.currentState())
        } else {
            r.sendFinished(passed)
        }
    }
}
