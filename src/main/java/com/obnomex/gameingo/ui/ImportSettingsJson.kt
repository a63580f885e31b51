/*
 * Passes the pasted text to the view model's import and sets a success or failure message from its
 * boolean result.
 */
package com.obnomex.gameingo.ui

import androidx.compose.runtime.MutableState

suspend fun importSettingsJson(model: GameViewModel, importText: MutableState<String>, importMessage: MutableState<String>) {
    val ok = model.importJson(importText.value)
    importMessage.value = if (ok) "Imported — your progress is restored." else "That text is not a GAMEingo export."
}
