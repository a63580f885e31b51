/*
 * Forwards the sound on/off choice to the view model's setSound.
 */
package com.obnomex.gameingo.ui

suspend fun setSoundSetting(model: GameViewModel, sound: Boolean) {
    model.setSound(sound)
}
