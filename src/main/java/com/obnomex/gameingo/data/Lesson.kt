/*
 * Serializable lesson record; isBoss defaults to false when JSON omits it.
 */
package com.obnomex.gameingo.data

import kotlinx.serialization.Serializable

@Serializable
data class Lesson(
    val lessonId: String,
    val unit: Int,
    val title: String,
    val isBoss: Boolean = false,
    val questions: List<Question>,
)
