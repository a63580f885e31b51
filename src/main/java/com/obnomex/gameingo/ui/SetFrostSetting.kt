/*
 * Saves the slider's frost value without its fraction, so 2.7 becomes 2.
 */
package com.obnomex.gameingo.ui

import androidx.compose.runtime.MutableFloatState

suspend fun setFrostSetting(model: GameViewModel, sliderFrost: MutableFloatState) {
    model.setFrost(sliderFrost.floatValue.toInt())
}
