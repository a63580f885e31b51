/*
 * Loads the seven bundled world JSON files once and answers lookups by world or lesson id from
 * that cached list. load must run first, because world, lesson, lessonWorld and nextLesson all
 * search the cache and return null while it is empty.
 */
package com.obnomex.gameingo.data

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Singleton loader for the bundled course JSON in assets/ (world-0.json to world-6.json).
 */
object Content {
    /**
     * Lets world JSON carry keys that the data classes lack without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var worlds: List<World> = emptyList()

    fun load(context: Context): List<World> {
        // If a decode threw earlier, the list is still empty, so the next call reads every file
        // again.
        if (worlds.isNotEmpty()) return worlds
        worlds = (0..6).map { id ->
            val text = context.assets.open("world-$id.json")
                .bufferedReader().use { it.readText() }
            json.decodeFromString<World>(text)
        }
        return worlds
    }

    fun world(worldId: Int): World? = worlds.firstOrNull { it.worldId == worldId }

    fun lesson(lessonId: String): Lesson? =
        worlds.flatMap { it.lessons }.firstOrNull { it.lessonId == lessonId }

    fun lessonWorld(lessonId: String): World? =
        worlds.firstOrNull { w -> w.lessons.any { it.lessonId == lessonId } }

    /** First incomplete lesson in course order. */
    fun nextLesson(completed: Set<String>): Lesson? =
        worlds.flatMap { it.lessons }.firstOrNull { it.lessonId !in completed }
}

/** Questions answered by arranging tiles. */
val Question.isTileQuestion: Boolean get() =
    Format.of(format) == Format.BuildFromPrompt || Format.of(format) == Format.CodeBank
