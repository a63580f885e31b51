/*
 * Builds the root navigation graph for the main activity and decides which screen it opens on. It
 * collects the view model's progress as Compose state, re-runs sound sync when the sound flag
 * changes, and chooses onboarding or map as the start route. A full-screen box paints the forest
 * colour and the glyph background, then lays the NavHost over them. Lesson and match routes use
 * short fades, while other routes slide a third of the width with a spring. Each route hands the
 * same controller and view model to its screen.
 */
package com.obnomex.gameingo

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obnomex.gameingo.ui.CompleteScreen
import com.obnomex.gameingo.ui.GlyphBackground
import com.obnomex.gameingo.ui.LeaguesScreen
import com.obnomex.gameingo.ui.MapScreen
import com.obnomex.gameingo.ui.MultiplayerScreen
import com.obnomex.gameingo.ui.OnboardingScreen
import com.obnomex.gameingo.ui.ProfileScreen
import com.obnomex.gameingo.ui.SettingsScreen
import com.obnomex.gameingo.ui.StreakScreen
import com.obnomex.gameingo.ui.theme.GameColors

@Composable
fun MainNavContent(activity: MainActivity) {
    // One controller, remembered across recompositions, is shared by every screen so each can push
    // and pop routes on it.
    val nav = rememberNavController()
    // Each new progress value recomposes this function, so the onboarded check below runs again.
    val progress by activity.vm.progress.collectAsState()

    // Reactive sound sync
    LaunchedEffect(progress.soundOn) {
        // Keyed on soundOn alone, so other progress updates do not restart this effect.
        syncSound(progress)
    }

    // Users not yet onboarded start at onboarding; everyone else lands on the map. Once onboarded in
    // this run, a reset keeps the player on the map; onboarding comes back at the next start.
    val onboarded = remember { mutableStateOf(false) }
    // Only ever set to true here, so the remembered flag never reverts within this composition.
    if (progress.onboarded) onboarded.value = true
    // With progress.onboarded false and no earlier true, start is "onboarding"; after one true it
    // stays "map".
    val start = if (onboarded.value) "map" else "onboarding"

    Box(Modifier.fillMaxSize().background(GameColors.forest), contentAlignment = Alignment.TopStart) {
        // Drawn first inside the Box, so every NavHost screen is layered on top of it.
        GlyphBackground(scrollFraction = activity.vm.bgScrollFraction)

        // Lesson and match screens fade instead of sliding
        val isLessonRoute: (String?) -> Boolean = remember { { route -> route?.startsWith("lesson/") == true || route?.startsWith("match/") == true } }

        // Exit checks both ends, so leaving the map for a lesson fades instead of sliding; the pop
        // variants check only one side.
        NavHost(
            navController = nav,
            startDestination = start,
            enterTransition = {
                if (isLessonRoute(targetState.destination.route)) {
                    fadeIn(tween(200))
                } else {
                    // The offset lambda receives the full width, so on a 1080 px screen the page
                    // starts 360 px to the right; a damping ratio of 0.7 gives a slight overshoot.
                    slideInHorizontally(spring(dampingRatio = 0.7f, stiffness = 400f)) { it / 3 } +
                        fadeIn()
                }
            },
            exitTransition = {
                if (isLessonRoute(initialState.destination.route) || isLessonRoute(targetState.destination.route)) {
                    fadeOut(tween(150))
                } else {
                    // A negative offset sends the old page left, matching the new one arriving
                    // from the right.
                    slideOutHorizontally(spring(dampingRatio = 0.7f, stiffness = 400f)) { -it / 3 } +
                        fadeOut()
                }
            },
            popEnterTransition = {
                if (isLessonRoute(targetState.destination.route)) {
                    fadeIn(tween(200))
                } else {
                    // Popping reverses direction, so the revealed page comes back in from the
                    // left.
                    slideInHorizontally(spring(dampingRatio = 0.7f, stiffness = 400f)) { -it / 3 } +
                        fadeIn()
                }
            },
            popExitTransition = {
                if (isLessonRoute(initialState.destination.route)) {
                    fadeOut(tween(150))
                } else {
                    // The popped page leaves to the right, mirroring how it entered.
                    slideOutHorizontally(spring(dampingRatio = 0.7f, stiffness = 400f)) { it / 3 } +
                        fadeOut()
                }
            },
        ) {
            composable("onboarding") { OnboardingScreen(nav, activity.vm) }
            composable("map") { MapScreen(nav, activity.vm) }
            // The practice query argument is optional, so "lesson/x" gives false and
            // "lesson/x?practice=true" gives true. The route object's result is called with the
            // animated scope receiver and the back stack entry.
            composable("lesson/{lessonId}?practice={practice}", arguments = listOf(
                navArgument("lessonId") { type = NavType.StringType },
                navArgument("practice") { type = NavType.BoolType; defaultValue = false }
            )) { LessonFromArgsRoute(nav, activity)(this, it) }
            // Takes only a required lessonId path segment and no query arguments.
            composable("match/{lessonId}", arguments = listOf(navArgument("lessonId") { type = NavType.StringType })) {
                MatchLessonRoute(nav, activity)(this, it)
            }
            // Every query argument has a default, so a URL giving only the lessonId still
            // resolves, with zeros and false for the rest.
            composable("complete/{lessonId}?xp={xp}&correct={correct}&total={total}&accuracy={accuracy}&passed={passed}", arguments = listOf(
                navArgument("lessonId") { type = NavType.StringType },
                navArgument("xp") { type = NavType.IntType; defaultValue = 0 },
                navArgument("correct") { type = NavType.IntType; defaultValue = 0 },
                navArgument("total") { type = NavType.IntType; defaultValue = 0 },
                navArgument("accuracy") { type = NavType.IntType; defaultValue = 0 },
                navArgument("passed") { type = NavType.BoolType; defaultValue = false },
            )) {
                // Arguments are nullable, so each read below falls back to the same default the
                // route declares.
                val a = it.arguments
                CompleteScreen(nav, activity.vm, a?.getString("lessonId").orEmpty(), a?.getInt("xp") ?: 0, a?.getInt("correct") ?: 0,
                    a?.getInt("total") ?: 0, a?.getInt("accuracy") ?: 0, a?.getBoolean("passed") ?: false)
            }
            // These routes take no arguments and pass only the controller and view model.
            composable("profile") { ProfileScreen(nav, activity.vm) }
            composable("settings") { SettingsScreen(nav, activity.vm) }
            composable("leagues") { LeaguesScreen(nav, activity.vm) }
            composable("streak") { StreakScreen(nav, activity.vm) }
            composable("multiplayer") { MultiplayerScreen(nav, activity.vm) }
        }
    }
}
