package com.obnomex.gameingo.mp

/** Snapshot of both sides of a match: scores, hearts and progress. */
data class MatchState(
    val hostScore: Int = 0,
    val hostHearts: Int = 5,
    val hostProgress: Int = 0,
    val guestScore: Int = 0,
    val guestHearts: Int = 5,
    val guestProgress: Int = 0,
)
