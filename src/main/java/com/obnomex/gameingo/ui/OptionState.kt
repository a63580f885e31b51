/*
 * Declares four fixed states an option can be in: Idle, Right, Wrong and Dim.
 */
package com.obnomex.gameingo.ui

enum class OptionState { Idle, Right, Wrong, Dim }
