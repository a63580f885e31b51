/*
 * Keeps the player's progress in a Preferences DataStore and exposes it as a stream of Progress
 * values. Reads turn stored keys into a Progress, filling defaults for absent keys. Every mutation
 * goes through update, which snapshots the current Progress, applies a copy-based change and
 * writes every field back. Heart regeneration depends on lastHeartUnix: loseHeart starts or keeps
 * that clock, and withRefilledHearts converts elapsed half-hours into hearts. Export and import
 * convert a subset of fields to and from a hand-built JSON string.
 */
package com.obnomex.gameingo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences file, shared by every ProgressStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "progress")

/** All persisted player data lives here: XP, gems, hearts, streak, completion. */
class ProgressStore(private val context: Context) {

    private val store = context.dataStore

    // Absent keys take defaults, so a fresh or cleared store reads as 5 hearts, sound and music
    // on, frost 74, and zero or empty elsewhere.
    val flow: Flow<Progress> = store.data.map { p ->
        Progress(
            xp = p[K.xp] ?: 0,
            gems = p[K.gems] ?: 0,
            hearts = p[K.hearts] ?: 5,
            lastHeartUnix = p[K.lastHeartUnix] ?: 0L,
            streakDays = p[K.streakDays] ?: 0,
            lastPlayDate = p[K.lastPlayDate] ?: "",
            completedLessons = p[K.completedLessons] ?: emptySet(),
            claimedChests = p[K.claimedChests] ?: emptySet(),
            onboarded = p[K.onboarded] ?: false,
            startWorld = p[K.startWorld] ?: 0,
            firstTryCorrect = p[K.firstTryCorrect] ?: 0,
            firstTryTotal = p[K.firstTryTotal] ?: 0,
            correctTotal = p[K.correctTotal] ?: 0,
            totalTotal = p[K.totalTotal] ?: 0,
            xpToday = p[K.xpToday] ?: 0,
            lessonsToday = p[K.lessonsToday] ?: 0,
            todayDate = p[K.todayDate] ?: "",
            weekStart = p[K.weekStart] ?: "",
            xpWeek = p[K.xpWeek] ?: 0,
            soundOn = p[K.soundOn] ?: true,
            musicOn = p[K.musicOn] ?: true,
            frost = p[K.frost] ?: 74,
        )
    }

    // Takes only the first emission, giving a one-off snapshot instead of a subscription.
    suspend fun current(): Progress = flow.first()

    /** Restores hearts purely from elapsed wall-clock time (one heart per 30 minutes, at most 5). */
    suspend fun withRefilledHearts(): Progress {
        val p = current()
        if (p.hearts >= 5) return p
        val now = System.currentTimeMillis()
        // A zero timestamp (hearts below 5 that no loss timed, e.g. after an import) counts as
        // "now": no hearts are restored yet, and the clock is started from here.
        val last = if (p.lastHeartUnix == 0L) now else p.lastHeartUnix
        val elapsed = now - last
        val regained = (elapsed / 1_800_000).toInt()
        // With no elapsed half-hour, nothing changes except starting the clock when it was zero;
        // otherwise the snapshot is returned without a write.
        if (regained <= 0) return if (p.lastHeartUnix == 0L) update { it.copy(lastHeartUnix = now) } else p
        // For example, 2 hearts with 75 minutes elapsed gives regained = 2 and 4 hearts; with 3
        // hearts the result is capped at 5.
        val newHearts = min(5, p.hearts + regained)
        // The clock advances only by the whole intervals used, so in the 75-minute example it
        // moves 60 minutes and the spare 15 minutes count toward the next heart.
        val newLast = last + regained * 30 * 60 * 1000
        return update { it.copy(hearts = newHearts, lastHeartUnix = newLast) }
    }

    suspend fun loseHeart(): Progress {
        val p = current()
        // At zero hearts, nothing is written and the clock is left untouched.
        if (p.hearts <= 0) return p
        val now = System.currentTimeMillis()
        // From full hearts, or with no clock running yet, the regen clock starts now. Below full,
        // the running timer is kept so the partial interval already earned isn't reset.
        val base = if (p.hearts == 5 || p.lastHeartUnix == 0L) now else p.lastHeartUnix
        return update { it.copy(hearts = p.hearts - 1, lastHeartUnix = base) }
    }

    /** Award a completed lesson: xp, gems, and streak update. */
    suspend fun completeLesson(lessonId: String, xpEarned: Int, gemsEarned: Int): Progress {
        val p = current()
        val today = LocalDate.now()
        val todayStr = today.toString()
        // Playing again the same day keeps the streak, playing the day after the last play adds
        // one, and any larger gap or an empty date restarts it at 1.
        val streak = when (p.lastPlayDate) {
            todayStr -> p.streakDays                       // same-day repeat
            today.minusDays(1).toString() -> p.streakDays + 1
            else -> 1
        }
        // When the stored day differs from today, the daily counters restart from this lesson
        // alone instead of adding to the previous day's totals.
        val xpToday = if (p.todayDate == todayStr) p.xpToday + xpEarned else xpEarned
        val lessonsToday = if (p.todayDate == todayStr) p.lessonsToday + 1 else 1
        // dayOfWeek.value runs from Monday = 1 to Sunday = 7, so on a Wednesday it subtracts 2
        // days and on a Sunday 6, always landing on that week's Monday.
        val weekStart = today.minusDays((today.dayOfWeek.value - 1).toLong()).toString() // Monday
        // A new Monday string means a new week, so the weekly XP resets to this lesson's XP.
        val xpWeek = if (p.weekStart == weekStart) p.xpWeek + xpEarned else xpEarned
        return update {
            it.copy(
                xp = p.xp + xpEarned,
                gems = p.gems + gemsEarned,
                streakDays = streak,
                lastPlayDate = todayStr,
                completedLessons = p.completedLessons + lessonId,
                xpToday = xpToday,
                lessonsToday = lessonsToday,
                todayDate = todayStr,
                weekStart = weekStart,
                xpWeek = xpWeek,
            )
        }
    }

    /** Accuracy stats: counts first-try and overall answers. */
    suspend fun recordAnswer(firstTry: Boolean, correct: Boolean) {
        update { p ->
            p.copy(
                firstTryTotal = p.firstTryTotal + if (firstTry) 1 else 0,
                firstTryCorrect = p.firstTryCorrect + if (firstTry && correct) 1 else 0,
                correctTotal = p.correctTotal + if (correct) 1 else 0,
                totalTotal = p.totalTotal + 1,
            )
        }
    }

    suspend fun claimChest(worldId: String, gems: Int): Progress {
        val p = current()
        // Adding a world that was already claimed leaves the set unchanged, but the gems are still
        // added.
        return update { it.copy(gems = p.gems + gems, claimedChests = p.claimedChests + worldId) }
    }

    suspend fun setOnboarded(startWorld: Int) {
        update { it.copy(onboarded = true, startWorld = startWorld) }
    }

    suspend fun setSound(on: Boolean): Progress = update { it.copy(soundOn = on) }
    suspend fun setMusic(on: Boolean): Progress = update { it.copy(musicOn = on) }
    // Out-of-range values are clamped, so 150 is stored as 100 and -5 as 0.
    suspend fun setFrost(value: Int): Progress = update { it.copy(frost = value.coerceIn(0, 100)) }

    // Removes every key, so the next read of flow yields the defaults listed above.
    suspend fun resetAll() { store.edit { it.clear() } }

    /** Portable backup of the player's progress. */
    suspend fun exportJson(): String {
        val p = current()
        // Sorting makes repeated exports of the same set produce identical text.
        val completed = p.completedLessons.sorted().joinToString(",") { "\"$it\"" }
        val chests = p.claimedChests.sorted().joinToString(",") { "\"$it\"" }
        // Only these fields are exported. Onboarding, settings, the heart timestamp and the daily
        // and weekly counters are not included.
        return "{\"game\":\"GAMEingo\",\"exportFormat\":1,\"progress\":{" +
            "\"xp\":${p.xp},\"gems\":${p.gems},\"hearts\":${p.hearts}," +
            "\"streakDays\":${p.streakDays},\"lastPlayDate\":\"${p.lastPlayDate}\"," +
            "\"completedLessons\":[$completed],\"claimedChests\":[$chests]," +
            "\"firstTryCorrect\":${p.firstTryCorrect},\"firstTryTotal\":${p.firstTryTotal}," +
            "\"correctTotal\":${p.correctTotal},\"totalTotal\":${p.totalTotal}}}"
    }

    /** Restore from exportJson() output. Returns false if it isn't ours. */
    suspend fun importJson(text: String): Boolean {
        val p = current()
        // Any text without a "game" field equal to "GAMEingo" is rejected before anything is
        // written.
        val originGame = Regex("\"game\":\"([^\"]+)\"").find(text)?.groupValues?.get(1)
        if (originGame != "GAMEingo") return false
        // The pattern takes the first occurrence with no spaces after the colon and only unsigned
        // digits, so a negative or spaced value is not matched. It yields null, and the current
        // value is kept.
        fun intField(name: String) = Regex("\"$name\":(\\d+)").find(text)?.groupValues?.get(1)?.toIntOrNull()
        // Takes the text inside the first matching bracket pair, splits it on commas and strips
        // whitespace and quotes. An empty array yields an empty set.
        fun setField(name: String): Set<String> =
            Regex("\"$name\":\\[([^\\]]*)]").find(text)?.groupValues?.get(1)
                ?.split(",")?.map { s -> s.trim().trim('"') }?.filter { s -> s.isNotEmpty() }?.toSet()
                ?: emptySet()
        update { cur ->
            cur.copy(
                xp = intField("xp") ?: p.xp,
                gems = intField("gems") ?: p.gems,
                hearts = (intField("hearts") ?: p.hearts).coerceIn(0, 5),
                streakDays = intField("streakDays") ?: p.streakDays,
                completedLessons = setField("completedLessons").ifEmpty { p.completedLessons },
                claimedChests = setField("claimedChests").ifEmpty { p.claimedChests },
                firstTryCorrect = intField("firstTryCorrect") ?: p.firstTryCorrect,
                firstTryTotal = intField("firstTryTotal") ?: p.firstTryTotal,
                correctTotal = intField("correctTotal") ?: p.correctTotal,
                totalTotal = intField("totalTotal") ?: p.totalTotal,
            )
        }
        return true
    }

    // Every key is written on each call, including fields the change left alone. The first update
    // therefore stores all the defaults explicitly.
    private suspend fun update(change: (Progress) -> Progress): Progress {
        val p = current()
        val next = change(p)
        store.edit { e ->
            e[K.xp] = next.xp
            e[K.gems] = next.gems
            e[K.hearts] = next.hearts
            e[K.lastHeartUnix] = next.lastHeartUnix
            e[K.streakDays] = next.streakDays
            e[K.lastPlayDate] = next.lastPlayDate
            e[K.completedLessons] = next.completedLessons
            e[K.claimedChests] = next.claimedChests
            e[K.onboarded] = next.onboarded
            e[K.startWorld] = next.startWorld
            e[K.firstTryCorrect] = next.firstTryCorrect
            e[K.firstTryTotal] = next.firstTryTotal
            e[K.correctTotal] = next.correctTotal
            e[K.totalTotal] = next.totalTotal
            e[K.xpToday] = next.xpToday
            e[K.lessonsToday] = next.lessonsToday
            e[K.todayDate] = next.todayDate
            e[K.weekStart] = next.weekStart
            e[K.xpWeek] = next.xpWeek
            e[K.soundOn] = next.soundOn
            e[K.musicOn] = next.musicOn
            e[K.frost] = next.frost
        }
        // Returns the value computed here rather than rereading the store.
        return next
    }

    // These string names are the on-disk key names. Renaming one makes existing saved values
    // unreadable under the new key, so they fall back to the defaults in flow.
    private object K {
        val xp = intPreferencesKey("xp")
        val gems = intPreferencesKey("gems")
        val hearts = intPreferencesKey("hearts")
        /**
         * This is the only Long key, because it holds epoch milliseconds from
         * System.currentTimeMillis.
         */
        val lastHeartUnix = longPreferencesKey("lastHeartUnix")
        val streakDays = intPreferencesKey("streakDays")
        val lastPlayDate = stringPreferencesKey("lastPlayDate")
        /**
         * Both collections are stored as string sets, so order and duplicates are not preserved.
         */
        val completedLessons = stringSetPreferencesKey("completedLessons")
        val claimedChests = stringSetPreferencesKey("claimedChests")
        val onboarded = booleanPreferencesKey("onboarded")
        val startWorld = intPreferencesKey("startWorld")
        val firstTryCorrect = intPreferencesKey("firstTryCorrect")
        val firstTryTotal = intPreferencesKey("firstTryTotal")
        val correctTotal = intPreferencesKey("correctTotal")
        val totalTotal = intPreferencesKey("totalTotal")
        val xpToday = intPreferencesKey("xpToday")
        val lessonsToday = intPreferencesKey("lessonsToday")
        val todayDate = stringPreferencesKey("todayDate")
        val weekStart = stringPreferencesKey("weekStart")
        val xpWeek = intPreferencesKey("xpWeek")
        val soundOn = booleanPreferencesKey("soundOn")
        val musicOn = booleanPreferencesKey("musicOn")
        val frost = intPreferencesKey("frost")
    }
}
