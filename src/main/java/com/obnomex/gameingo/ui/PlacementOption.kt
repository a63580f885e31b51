/*
 * Bundles a title, detail text and a startWorld number into one data class compared by value.
 */
package com.obnomex.gameingo.ui

data class PlacementOption(val title: String, val detail: String, val startWorld: Int)
