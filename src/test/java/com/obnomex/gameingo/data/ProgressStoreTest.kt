/*
 * Tests the date- and time-based counters of ProgressStore: streaks, daily and weekly totals, and
 * heart regeneration. seed writes raw keys into the same context.dataStore that the store reads,
 * so a test can move stored dates or timestamps into the past and then see how the next store call
 * reacts. The clock is the real one, so expected values are built from LocalDate.now() and
 * System.currentTimeMillis().
 */
package com.obnomex.gameingo.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ProgressStore(context)
    private val today = LocalDate.now()

    @Before fun clear() = runBlocking { store.resetAll() }

    /**
     * Sets stored values directly by their preference keys, bypassing ProgressStore's own rules.
     */
    private suspend fun seed(vararg pairs: Preferences.Pair<*>) { context.dataStore.edit { it.putAll(*pairs) } }

    @Test fun streakKeepsOnTheSameDayGrowsFromYesterdayAndRestartsAfterAGap() = runBlocking {
        assertEquals(1, store.completeLesson("a", 10, 5).streakDays)
        // A second lesson on the same day keeps the streak at 1.
        assertEquals(1, store.completeLesson("b", 10, 0).streakDays)
        seed(stringPreferencesKey("lastPlayDate") to today.minusDays(1).toString(), intPreferencesKey("streakDays") to 3)
        // A last play yesterday with a streak of 3 gives 4. A last play two days back restarts the
        // streak at 1.
        assertEquals(4, store.completeLesson("c", 0, 0).streakDays)
        seed(stringPreferencesKey("lastPlayDate") to today.minusDays(2).toString())
        assertEquals(1, store.completeLesson("d", 0, 0).streakDays)
    }

    @Test fun dayAndWeekCountersAddUpAndRestartOnANewDayOrWeek() = runBlocking {
        store.completeLesson("a", 10, 0)
        val p = store.completeLesson("b", 5, 0)
        assertEquals(listOf(15, 2, 15), listOf(p.xpToday, p.lessonsToday, p.xpWeek))
        // Stored day and week dates in the past make the next lesson start fresh totals from its
        // own 7 xp and one lesson.
        seed(stringPreferencesKey("todayDate") to "2000-01-01", stringPreferencesKey("weekStart") to "2000-01-03")
        val q = store.completeLesson("c", 7, 0)
        assertEquals(listOf(7, 1, 7), listOf(q.xpToday, q.lessonsToday, q.xpWeek))
        // Weeks start on Monday. dayOfWeek.value is 1 for Monday, so on a Wednesday (3) weekStart
        // is today minus 2 days.
        assertEquals(today.minusDays(today.dayOfWeek.value - 1L).toString(), q.weekStart)
        assertEquals(today.toString(), q.todayDate)
    }

    @Test fun heartsComeBackOnePerHalfHourAndKeepThePartialInterval() = runBlocking {
        assertEquals(4, store.loseHeart().hearts)
        val now = System.currentTimeMillis()
        // One heart, with the last heart stamped 75 minutes ago. Two full half hours add two
        // hearts, giving 3, and the stamp moves forward 60 minutes, so the leftover 15 still count
        // toward the next heart.
        seed(intPreferencesKey("hearts") to 1, longPreferencesKey("lastHeartUnix") to now - 75 * 60_000L)
        val p = store.withRefilledHearts()
        assertEquals(3, p.hearts)
        assertTrue(abs(p.lastHeartUnix - (now - 15 * 60_000L)) < 5_000)
        // Losing a heart while below five keeps the running regen stamp instead of restarting it.
        assertEquals(p.lastHeartUnix, store.loseHeart().lastHeartUnix)
        seed(intPreferencesKey("hearts") to 0)
        // At zero hearts, losing another stays at zero.
        assertEquals(0, store.loseHeart().hearts)
    }

    @Test fun heartsImportedBelowFiveStartTheRegenClockAtTheNextRefillOrLoss() = runBlocking {
        val backup = """{"game":"GAMEingo","progress":{"hearts":2}}"""
        val start = System.currentTimeMillis()
        store.importJson(backup)
        // An import of 2 hearts leaves the next refill, or the next loss, holding a regen stamp no
        // earlier than the moment the import began.
        assertTrue(store.withRefilledHearts().lastHeartUnix >= start)
        store.resetAll(); store.importJson(backup)
        assertTrue(store.loseHeart().lastHeartUnix >= start)
    }
}
