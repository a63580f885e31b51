/*
 * Exercises LessonEngine's answering rules and AnswerCheck's tile matching with small hand-built
 * questions. mcq builds a two-option question whose correct index is 0, so answer(0) is right and
 * answer(1) is wrong.
 */
package com.obnomex.gameingo.lesson

import com.obnomex.gameingo.data.Question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LessonRulesTest {
    private fun mcq() = Question("McqCards", "p", options = listOf("right", "wrong"), correctIndex = 0)

    @Test fun missRequeuesAndRetryEarnsFiveXp() {
        val e = LessonEngine(listOf(mcq(), mcq()), isBoss = false)
        // A miss on the first question moves on to the second and queues the missed one again.
        // After the second is answered, the engine returns to index 0.
        assertFalse(e.answer(1))
        assertEquals(1, e.currentIndex)
        assertTrue(e.answer(0))
        assertEquals(0, e.currentIndex)
        assertFalse(e.isFirstTry)
        assertTrue(e.answer(0))
        assertTrue(e.finished && e.passed)
        // Scores 10 xp for the first-try correct answer plus 5 for the retry, and takes one heart
        // for the miss.
        assertEquals(15, e.xpEarned)
        assertEquals(4, e.hearts)
    }

    @Test fun bossPassesAtSeventyPercentFirstTryWithoutRetries() {
        val qs = List(10) { mcq() }
        // Each run misses the first misses questions. 3 misses out of 10 is 70% first try and
        // passes, while 4 misses is 60% and fails. All 10 questions are answered exactly once,
        // with nothing requeued.
        fun play(misses: Int) = LessonEngine(qs, isBoss = true).apply { qs.indices.forEach { answer(if (it < misses) 1 else 0) } }
        assertTrue(play(3).passed)
        assertEquals(10, play(3).totalAnswered)
        assertFalse(play(4).passed)
    }

    @Test fun lastHeartFailsWhilePracticeKeepsHearts() {
        val e = LessonEngine(listOf(mcq()), isBoss = false, startHearts = 2)
        // The miss requeues the only question, so a second miss uses the last of two hearts. The
        // lesson then ends without passing.
        e.answer(1)
        assertFalse(e.finished)
        e.answer(1)
        assertTrue(e.finished)
        assertFalse(e.passed)
        val practice = LessonEngine(listOf(mcq()), isBoss = false, practice = true, startHearts = 1)
        // A practice miss costs no heart, and the lesson still finishes as passed.
        practice.answer(1)
        assertEquals(1, practice.hearts)
        assertTrue(practice.finished && practice.passed)
    }

    @Test fun tilesCountOnlyInTheirOrder() {
        val q = Question("CodeBank", "p", tiles = listOf("b", "a", "x"), answerTiles = listOf("a", "b"))
        // The chosen tiles must equal answerTiles in order, and a null tile list fails.
        assertTrue(AnswerCheck.check(q, -1, listOf("a", "b")))
        assertFalse(AnswerCheck.check(q, -1, listOf("b", "a")))
        assertFalse(AnswerCheck.check(q, 0, null))
    }
}
