/*
 * Tests Match's scoring and decisions on four two-option questions whose correct index is 1. Each
 * onDecided call appends the winner and the host and guest scores to decided. The tests then
 * compare that list, so a decision that fires twice or never shows up directly.
 */
package com.obnomex.gameingo.mp

import com.obnomex.gameingo.data.Question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchRulesTest {
    private val decided = mutableListOf<String>()
    private fun match(isHost: Boolean = true) =
        Match(List(4) { Question("McqCards", "q$it", options = listOf("a", "b"), correctIndex = 1) }, isHost)
            .apply { onDecided = { w, h, g -> decided += "$w $h-$g" } }

    @Test fun firstCorrectAnswerScoresOnce() {
        val m = match()
        // The first correct answer to question 0 scores for the guest. A repeat of it, and a wrong
        // answer to question 1, score nothing. Progress is answered questions out of 4, so the
        // host's two answers give 50 and the guest's one gives 25.
        assertTrue(m.validate("g", "h", 0, 1, null))
        assertFalse(m.validate("h", "h", 0, 1, null))
        assertFalse(m.validate("h", "h", 1, 0, null))
        with(m.currentState()) { assertEquals(listOf(0, 1, 50, 25), listOf(hostScore, guestScore, hostProgress, guestProgress)) }
    }

    @Test fun lateMoveAfterDecisionIsIgnored() {
        val m = match()
        // After the host's passing finish decides the match, a valid answer scores nothing, and a
        // later finish adds no second decision.
        m.noteFinished(fromHost = true, passed = true)
        assertFalse(m.validate("g", "h", 0, 1, null))
        m.noteFinished(fromHost = false, passed = true)
        assertEquals(listOf("host 0-0"), decided)
    }

    @Test fun passWinsOutrightAndOneFailedFinishLosesAtOnce() {
        match().noteFinished(fromHost = false, passed = true)
        match().apply { validate("h", "h", 0, 1, null); noteFinished(true, false); noteFinished(false, true) }
        match().apply { validate("g", "h", 0, 1, null); noteFinished(false, false) }
        // A passing finish wins even at 0-0. A failed finish loses at once, whatever the score:
        // the host leads 1-0 yet the guest wins, and the guest leads 0-1 yet the host wins.
        assertEquals(listOf("guest 0-0", "guest 1-0", "host 0-1"), decided)
    }

    @Test fun peerLeftDecidesForTheStayer() {
        match(isHost = true).notePeerLeft()
        // The player who stays wins. A second notePeerLeft adds no decision.
        match(isHost = false).apply { notePeerLeft(); notePeerLeft() }
        assertEquals(listOf("host 0-0", "guest 0-0"), decided)
    }
}
