/*
 * Lesson outcome snapshot from LessonEngine.result(); accuracy is a truncated whole-number
 * percentage.
 */
package com.obnomex.gameingo.lesson

data class LessonResult(
    val passed: Boolean,
    val xpEarned: Int,
    val correctCount: Int,
    val firstTryCorrect: Int,
    val totalAnswered: Int,
    val accuracy: Int,
)
