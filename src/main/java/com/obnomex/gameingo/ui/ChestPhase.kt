/*
 * Three chest phases, declared in order: Tapping, Opening, Opened.
 */
package com.obnomex.gameingo.ui

internal enum class ChestPhase {
    Tapping,
    Opening,
    Opened,
}
