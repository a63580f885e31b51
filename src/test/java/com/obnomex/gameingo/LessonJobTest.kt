/*
 * Robolectric UI test that launches MainActivity and plays lessons by tapping on-screen text, then
 * checks the saved Progress straight from ProgressStore. Before each test the store is reset and
 * marked onboarded at world 0, so the app opens on the map. waitFor polls for up to 5 s for a
 * text, tap waits and then scrolls to and clicks the last match, and answer gives a right or wrong
 * reply for tile or choice questions. play walks a whole lesson, with a missed first question
 * asked again at the end, and returns the XP expected for it.
 */
package com.obnomex.gameingo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnomex.gameingo.data.Content
import com.obnomex.gameingo.data.Progress
import com.obnomex.gameingo.data.ProgressStore
import com.obnomex.gameingo.data.Question
import com.obnomex.gameingo.data.isTileQuestion
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Plays lessons from the map as a player would, through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class LessonJobTest {
    // Effects resume on the test thread, so finishing a lesson navigates there after its save.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())

    /**
     * Onboarding at world 0 makes the map open on WORLD 1, whose lessons play() looks for by
     * title.
     */
    @Before fun onboard() = runBlocking { store.resetAll(); store.setOnboarded(0) }

    /**
     * Reads the store directly, so assertions see what was written rather than what is on screen.
     */
    private fun saved(): Progress = runBlocking { store.current() }

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * When several nodes share the text, the last one in the tree is the one clicked.
     */
    private fun tap(text: String) = waitFor(text).let { rule.onAllNodesWithText(text).onLast().performScrollTo().performClick() }

    private fun answer(q: Question, right: Boolean) {
        if (q.isTileQuestion) {
            (if (right) q.answerTiles else q.answerTiles.reversed()).forEach(::tap)
            rule.onNodeWithText("CHECK").performClick()
        } else {
            // A wrong choice is the next option round the list. Example: with four options and the
            // right answer at 3, option 0 is tapped.
            tap(q.options[if (right) q.correctIndex else (q.correctIndex + 1) % q.options.size])
        }
    }

    /** Plays [lessonId] from the map, missing its first question once, and returns the XP it earns. */
    private fun play(lessonId: String, missFirst: Boolean): Int {
        val questions = Content.lesson(lessonId)!!.questions
        tap(Content.lesson(lessonId)!!.title)
        // A missed first question is asked again after the others, so order holds one entry more
        // than the lesson has questions.
        val order = if (missFirst) questions + questions.first() else questions
        order.forEachIndexed { i, q ->
            val miss = missFirst && i == 0
            answer(q, right = !miss)
            if (miss) {
                val expected = if (q.isTileQuestion) q.answerTiles.joinToString(" ") else q.options[q.correctIndex]
                rule.onNodeWithText("Correct answer: $expected").assertExists()
                // The miss must be saved as a heart loss, leaving 4 hearts, before the test moves
                // on.
                rule.waitUntil(5_000) { saved().hearts == 4 }
            }
            // Only the last entry of order finishes the lesson; every earlier one continues.
            rule.onNodeWithText(if (i == order.lastIndex) "FINISH" else "CONTINUE").performClick()
        }
        waitFor("Lesson complete!")
        // 10 XP per question, less 5 for the miss. Example: 6 questions with a miss give 55.
        return questions.size * 10 - if (missFirst) 5 else 0
    }

    @Test fun choiceLessonWithAMissIsSavedAndCanBeRedone() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val xp = play("w0-l1", missFirst = true)
            rule.waitUntil(5_000) { "w0-l1" in saved().completedLessons }
            val p = saved()
            // Expected in order: xp, 5 gems, a 1-day streak, 1 lesson today, today's XP equal to
            // the lesson's XP, and 4 hearts.
            assertEquals(listOf(xp, 5, 1, 1, xp, 4), listOf(p.xp, p.gems, p.streakDays, p.lessonsToday, p.xpToday, p.hearts))
            assertEquals(LocalDate.now().toString(), p.todayDate)
            // Redo starts again from the first question's prompt; ✕ then CONTINUE leaves it and
            // returns to WORLD 1.
            rule.onNodeWithText("REDO MISTAKES").performClick()
            waitFor(Content.lesson("w0-l1")!!.questions.first().prompt)
            rule.onNodeWithText("✕").performClick()
            rule.onNodeWithText("CONTINUE").performClick()
            waitFor("WORLD 1")
        }
    }

    @Test fun tileLessonPlaysToTheEnd() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val xp = play("w0-l2", missFirst = false)
            rule.waitUntil(5_000) { saved().xp == xp }
            val n = Content.lesson("w0-l2")!!.questions.size
            // Expects a text reading n/n for the lesson's question count.
            rule.onNodeWithText("$n/$n").assertExists()
        }
    }
}
