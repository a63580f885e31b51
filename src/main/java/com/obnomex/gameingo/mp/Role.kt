package com.obnomex.gameingo.mp

/** Which side of the room a client plays. */
enum class Role {
    HOST,
    GUEST,
}
