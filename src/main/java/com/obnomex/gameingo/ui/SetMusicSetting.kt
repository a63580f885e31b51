/*
 * Forwards the music on/off choice to the view model's setMusic.
 */
package com.obnomex.gameingo.ui

suspend fun setMusicSetting(model: GameViewModel, music: Boolean) {
    model.setMusic(music)
}
