package com.obnomex.gameingo.ui

private enum class ChestPhase {
    Tapping,
    Opening,
    Opened,
}
