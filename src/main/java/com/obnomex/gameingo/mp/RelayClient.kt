package com.obnomex.gameingo.mp

const val RELAY_BASE = "wss://game-relay.example/room/gameingo/"

// Leaves out look-alike characters (0/O, 1/I/L).
private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

// Keep-alive ping interval.
private const val PING_SECONDS = 20L

// Time allowed for joining a room.
private const val JOIN_BUDGET_SECONDS = 20L
