/*
 * Route strings for navigation: the constants with braces are patterns with placeholders, and the
 * builder functions fill those placeholders with real values.
 */
package com.obnomex.gameingo.ui

/** Navigation destinations for the whole app. */
object Routes {
    const val ONBOARDING = "onboarding"
    const val MAP = "map"
    const val PROFILE = "profile"
    const val SETTINGS = "settings"
    const val MULTIPLAYER = "multiplayer"
    const val STREAK = "streak"
    const val LEAGUES = "leagues"
    /**
     * Each builder below must keep the same path segments and query names as its pattern; changing
     * only one side stops the arguments from matching.
     */
    const val LESSON = "lesson/{lessonId}?practice={practice}"
    const val MATCH = "match/{lessonId}"
    const val COMPLETE =
        "complete/{lessonId}?xp={xp}&correct={correct}&total={total}&accuracy={accuracy}&passed={passed}"

    /**
     * For example, lesson("a1") gives "lesson/a1?practice=false".
     */
    fun lesson(lessonId: String, practice: Boolean = false) = "lesson/$lessonId?practice=$practice"
    fun match(lessonId: String) = "match/$lessonId"

    fun complete(lessonId: String, xp: Int, correct: Int, total: Int, accuracy: Int, passed: Boolean) =
        "complete/$lessonId?xp=$xp&correct=$correct&total=$total&accuracy=$accuracy&passed=$passed"
}
