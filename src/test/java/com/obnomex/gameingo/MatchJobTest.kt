package com.obnomex.gameingo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnomex.gameingo.data.Content
import com.obnomex.gameingo.data.ProgressStore
import com.obnomex.gameingo.relay.RelayStandIn
import com.obnomex.gameingo.ui.GameViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A whole match over the relay stand-in: the host plays in MainActivity, the guest is a second GameViewModel. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class MatchJobTest {
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())
    private val relay = RelayStandIn.startOnFreePort()
    // Effects resume on the test thread (the default unconfined dispatcher would resume a saved
    // lesson's navigation on the DataStore thread).
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var host: GameViewModel

    @Before fun start() {
        runBlocking { store.resetAll(); store.setOnboarded(0) }
        System.setProperty("gameingo.relay", relay.baseUrl())
    }

    @After fun stop() = relay.stop()

    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000, cond)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()
    private fun press(text: String) = rule.onNodeWithText(text).performClick()
    private fun guest(code: String) = GameViewModel(ApplicationProvider.getApplicationContext()).apply { joinRoom(code.lowercase()) }

    /** Creates a room on the host screen and joins [guest] to it; both see each other present. */
    private fun room(): GameViewModel {
        tap("Create room")
        until { host.relay?.roomCode?.let(::shown) == true }
        val code = host.relay!!.roomCode!!
        assertTrue(code.matches(Regex("[A-Z2-9]{5}")))
        return guest(code).also { g -> until { shown("Both players need to be READY.") && g.relay?.welcomed == true && g.lobbyGuestPresent } }
    }

    /** Opens the multiplayer screen from the map. */
    private fun openMultiplayer(scenario: ActivityScenario<MainActivity>): GameViewModel {
        lateinit var vm: GameViewModel
        scenario.onActivity { vm = it.vm }
        until { shown("MORE") }
        press("MORE")
        press("⚔️ Multiplayer")
        return vm
    }

    /** Room, both READY, START MATCH: the host is on the first question and the guest holds the match. */
    private fun startedMatch(): GameViewModel {
        val g = room()
        g.setReady(true)
        until { host.lobbyGuestReady } // the host's echo of the guest's flag carries its own, so one READY at a time
        tap("READY?")
        until { rule.onAllNodesWithText("READY ✓").fetchSemanticsNodes().size == 2 && g.lobbyHostReady }
        assertTrue(g.lobbyGuestReady)
        tap("START MATCH")
        val first = Content.lesson("w0-l1")!!.questions[0].prompt
        until { shown(first) && g.match != null && g.matchLessonId == "w0-l1" }
        return g
    }

    @Test fun wholeMatchThenLeavingAndFullRoom() = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        host = openMultiplayer(scenario)
        val qs = Content.lesson("w0-l1")!!.questions
        // ✕ during a match leaves the host on the multiplayer screen; the guest's pass then wins there.
        val g0 = startedMatch()
        tap(qs[0].options[qs[0].correctIndex])
        until { g0.matchState.hostScore == 1 }
        press("✕")
        rule.mainClock.advanceTimeBy(1_000)
        assertFalse(shown(qs[0].prompt))
        g0.matchFinished(true)
        until { shown("YOU LOSE") && g0.matchResult == Triple("guest", 1, 0) }
        tap("Play again")

        val g = startedMatch()
        tap(qs[0].options[qs[0].correctIndex])
        until { g.matchState.hostScore == 1 }
        g.matchAnswer(0, qs[0].correctIndex, null, 5) // too late: the host had it first
        g.matchAnswer(1, qs[1].correctIndex, null, 5)
        until { shown("1 — 1") && g.matchState.guestProgress == 50 }
        assertEquals(25, g.matchState.hostProgress)
        qs.drop(1).forEach { q ->
            press("CONTINUE")
            tap(q.options[q.correctIndex])
        }
        press("FINISH")
        until { shown("YOU WIN!") && g.matchResult != null }
        assertTrue(shown("3 — 1"))
        assertEquals(Triple("host", 3, 1), g.matchResult)
        assertFalse(g.matchWasHost) // the guest's card reads YOU LOSE

        tap("Play again")
        val g2 = room()
        val third = guest(host.relay!!.roomCode!!)
        until { third.lobbyError == "That room is full." }
        g2.leaveRoom()
        until { shown("The guest left the room.") && !host.lobbyGuestPresent && shown("Create room") } // host reset (lobbyGuestPresent last)

        val g3 = room()
        tap("LEAVE ROOM")
        // The guest's room state is reset on its socket's thread (lobbyGuestPresent last) before the test ends.
        until { g3.lobbyError == "The host left the room." && !g3.lobbyGuestPresent && shown("Create room") }
        rule.waitForIdle()
    }

    @Test fun guestOutOfHeartsSeesTheResultOnTheMultiplayerScreen() = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        val app = openMultiplayer(scenario)
        val h = GameViewModel(ApplicationProvider.getApplicationContext()).apply { createRoom() }
        until { h.relay?.roomCode != null }
        rule.onNode(hasSetTextAction()).performTextInput(h.relay!!.roomCode!!.lowercase())
        tap("Join room")
        until { app.relay?.welcomed == true && h.lobbyGuestPresent && shown("READY?") }
        tap("READY?")
        until { h.lobbyGuestReady }
        h.setReady(true)
        until { app.lobbyHostReady }
        h.hostStartMatch("w0-l1", 0)
        val qs = Content.lesson("w0-l1")!!.questions
        // Five misses: each question once, then the first again takes the last heart.
        (qs + qs[0]).forEachIndexed { i, q ->
            until { shown(q.prompt) }
            tap(q.options[(q.correctIndex + 1) % q.options.size])
            press(if (i == qs.size) "FINISH" else "CONTINUE")
        }
        until { shown("YOU LOSE") && h.matchResult == Triple("host", 0, 0) }
        assertTrue(h.matchWasHost) // the host's card reads YOU WIN!
        // The finish came back to the multiplayer entry that was there, so Back leads to the map.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shown("MORE") }
        // Both leave while the rule runs: once closed, a client reports nothing when the relay stops.
        h.leaveRoom()
        until { app.relay?.inRoom != true }
        rule.waitForIdle()
    }
}
