/*
 * Renders LessonScreen for a navigation entry, passing the lesson id and practice flag read from
 * its arguments along with the activity's view model.
 */
package com.obnomex.gameingo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obnomex.gameingo.ui.LessonScreen

internal class LessonFromArgsRoute(
    private val navController: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // A null arguments bundle or absent key gives an empty id, not null.
        val lessonId = backStack.arguments?.getString("lessonId").orEmpty()
        val practice = backStack.arguments?.getBoolean("practice") ?: false
        LessonScreen(
            nav = navController,
            vm = activity.vm,
            lessonId = lessonId,
            practice = practice,
        )
    }
}
