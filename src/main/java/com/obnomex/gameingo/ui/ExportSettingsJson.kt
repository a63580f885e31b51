/*
 * Copies the view model's JSON export into the given text state.
 */
package com.obnomex.gameingo.ui

import androidx.compose.runtime.MutableState

suspend fun exportSettingsJson(model: GameViewModel, exportText: MutableState<String>) {
    exportText.value = model.exportJson()
}
