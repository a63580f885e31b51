/*
 * Holds a player's saved state as one immutable value, with new-player defaults, and derives level
 * and accuracy figures from it on each read.
 */
package com.obnomex.gameingo.data

data class Progress(
    val xp: Int = 0,
    val gems: Int = 0,
    val hearts: Int = 5,
    val lastHeartUnix: Long = 0L,
    val streakDays: Int = 0,
    val lastPlayDate: String = "",
    val completedLessons: Set<String> = emptySet(),
    val claimedChests: Set<String> = emptySet(),
    val onboarded: Boolean = false,
    val startWorld: Int = 0,
    // stats
    val firstTryCorrect: Int = 0,
    val firstTryTotal: Int = 0,
    val correctTotal: Int = 0,
    val totalTotal: Int = 0,
    val xpToday: Int = 0,
    val lessonsToday: Int = 0,
    val todayDate: String = "",
    val weekStart: String = "",
    val xpWeek: Int = 0,
    // settings
    val soundOn: Boolean = true,
    val musicOn: Boolean = true,
    val frost: Int = 74
) {
    /**
     * Each 100 xp is one level, starting at 1, so xp 250 gives level 3.
     */
    val level: Int get() = xp / 100 + 1
    /**
     * Progress within the current level, so xp 250 gives 50.
     */
    val xpIntoLevel: Int get() = xp % 100
    /**
     * Whole percent rounded down, so 7 of 9 gives 77; it is 0 before any first try, which avoids
     * dividing by zero.
     */
    val firstTryAccuracy: Int get() = if (firstTryTotal == 0) 0 else firstTryCorrect * 100 / firstTryTotal
}
