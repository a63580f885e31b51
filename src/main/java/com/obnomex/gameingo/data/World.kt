/*
 * Serializable record grouping a world's numeric id, title and lesson list.
 */
package com.obnomex.gameingo.data

import kotlinx.serialization.Serializable

@Serializable
data class World(val worldId: Int, val title: String, val lessons: List<Lesson>)
