package com.obnomex.gameingo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obnomex.gameingo.ui.LessonScreen

internal class MatchLessonRoute(
    private val navController: NavHostController,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // A missing lessonId becomes an empty string.
        val lessonId = backStack.arguments?.getString("lessonId").orEmpty()
        // Practice mode is fixed off and match mode on here; only lessonId comes from the route
        // arguments.
        LessonScreen(
            nav = navController,
            vm = activity.vm,
            lessonId = lessonId,
            practice = false,
            matchMode = true,
        )
    }
}
