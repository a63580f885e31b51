/*
 * Calls the view model's resetAll, then backToMap; navigation waits until the reset returns.
 */
package com.obnomex.gameingo.ui

import androidx.navigation.NavController

suspend fun resetAllAndReturn(model: GameViewModel, nav: NavController) {
    model.resetAll()
    backToMap(nav)
}
