/*
 * Copies each scroll fraction that a flow emits into the view model's bgScrollFraction.
 */
package com.obnomex.gameingo.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MapScreenBgScrollCollector(private val vm: GameViewModel) : FlowCollector<Float> {

    override suspend fun emit(value: Float) {
        vm.bgScrollFraction = value
    }
}
