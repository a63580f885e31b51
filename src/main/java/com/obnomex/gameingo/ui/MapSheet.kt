/*
 * Enumerates five map sheet choices; NONE has ordinal 0, so it comes first.
 */
package com.obnomex.gameingo.ui

internal enum class MapSheet {
    NONE,
    WORLDS,
    BOOK,
    FEED,
    MORE
}
