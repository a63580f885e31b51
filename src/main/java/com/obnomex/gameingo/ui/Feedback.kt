/*
 * Immutable value holding a correctness flag, two texts, xp and first-try flag.
 */
package com.obnomex.gameingo.ui

internal data class Feedback(
    val correct: Boolean,
    val correctText: String,
    val explain: String,
    val xp: Int,
    val wasFirstTry: Boolean,
)
