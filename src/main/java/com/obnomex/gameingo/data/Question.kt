/*
 * Holds one question's data as an immutable record that kotlinx.serialization can read and write.
 */
package com.obnomex.gameingo.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only format and prompt must be present; any other missing property takes its
 * default.
 */
@Serializable
data class Question(
    val format: String,
    val prompt: String,
    val code: String? = null,
    val options: List<String> = emptyList(),
    val correctIndex: Int = 0,
    val explain: String = "",
    val hint: String = "",
    val tiles: List<String> = emptyList(),
    val answerTiles: List<String> = emptyList(),
)
