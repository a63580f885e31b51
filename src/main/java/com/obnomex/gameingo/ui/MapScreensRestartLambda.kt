/*
 * Holds six captured values as a function of a Composer and an Int; each invoke passes them, plus
 * both arguments, to mapScreensRestartBody.
 */
package com.obnomex.gameingo.ui

import androidx.compose.runtime.Composer
import com.obnomex.gameingo.ui.MapScreensRestart.mapScreensRestartBody

/** Re-invokes a map screen composable with the arguments it captured. */
class MapScreensRestartLambda(
    val worlds: List<*>,
    val completed: Set<*>,
    val shownWorld: Int,
    val onPick: Function1<*, *>,
    val onDismiss: Function0<*>,
    val flags: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * The star-typed fields go to the callee unchanged, and its result is returned as is.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return mapScreensRestartBody(worlds, completed, shownWorld, onPick, onDismiss, flags, composer, changed)
    }
}
