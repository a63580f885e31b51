/*
 * Checks how importJson merges a backup into existing progress, and how setFrost bounds its value,
 * on a store that is reset before each test.
 */
package com.obnomex.gameingo.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressStoreImportTest {
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())

    @Before fun clear() = runBlocking { store.resetAll() }

    @Test fun importClampsHeartsKeepsSetsForEmptyListsAndValuesForNegatives() = runBlocking {
        store.completeLesson("1-1", 30, 5)
        store.claimChest("1", 20)
        store.loseHeart()
        // Before the import the store holds xp 30, gems 5 and hearts 4. An xp of -7 keeps the
        // saved 30, gems 12 replaces 5, and hearts 9 is clamped to 5. The empty lesson and chest
        // lists leave the saved sets as they are.
        assertTrue(store.importJson("""{"game":"GAMEingo","progress":{"xp":-7,"gems":12,"hearts":9,"completedLessons":[],"claimedChests":[]}}"""))
        val p = store.current()
        assertEquals(listOf(30, 12, 5), listOf(p.xp, p.gems, p.hearts))
        assertEquals(setOf("1-1") to setOf("1"), p.completedLessons to p.claimedChests)
    }

    @Test fun frostIsClampedTo0Through100() = runBlocking {
        // 150 is cut to 100 and -5 is raised to 0. setFrost returns the saved Progress, so the
        // bound value can be read from its result.
        assertEquals(100, store.setFrost(150).frost)
        assertEquals(0, store.setFrost(-5).frost)
    }
}
