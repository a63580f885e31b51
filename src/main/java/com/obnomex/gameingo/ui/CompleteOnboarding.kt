/*
 * Saves the placement's start world first, then opens the map; the inclusive pop keeps Back from
 * returning to onboarding.
 */
package com.obnomex.gameingo.ui

import androidx.navigation.NavController

internal suspend fun completeOnboarding(vm: GameViewModel, option: PlacementOption, nav: NavController) {
    vm.setOnboarded(option.startWorld)
    nav.navigate("map") {
        popUpTo("onboarding") {
            inclusive = true
        }
    }
}
