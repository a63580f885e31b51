/*
 * Loads the bundled content and checks that it has worlds 0 through 6 in order. It also checks
 * that every question's format string names a Format entry, and that every Format entry is used by
 * at least one question.
 */
package com.obnomex.gameingo.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    @Test fun loadsSevenWorldsWhoseQuestionsUseKnownFormats() {
        val worlds = Content.load(ApplicationProvider.getApplicationContext())
        assertEquals((0..6).toList(), worlds.map { it.worldId })
        val questions = worlds.flatMap { w -> w.lessons.flatMap { it.questions } }
        assertTrue(questions.all { q -> Format.entries.any { it.name == q.format } })
        assertEquals(Format.entries.toSet(), questions.map { Format.of(it.format) }.toSet())
    }
}
