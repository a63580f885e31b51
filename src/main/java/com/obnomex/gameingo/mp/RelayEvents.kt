/*
 * Callbacks that RelayClient fires for room and match events, from peer frames and from the host's
 * own actions, often on background threads.
 */
package com.obnomex.gameingo.mp

interface RelayEvents {
    fun onRoomCreated(code: String)

    fun onLobby(phase: String, hostReady: Boolean)

    fun onMatchStarted(lessonId: String, worldId: Int)

    /**
     * Missing indexes arrive as -1 and missing hearts as 5.
     */
    fun onMove(pid: String, questionIndex: Int, optionIndex: Int, tiles: List<String>?, hearts: Int)

    fun onFinished(pid: String, passed: Boolean)

    fun onPeerLeft(role: String)

    fun onState(state: MatchState)

    fun onResult(winner: String, hostScore: Int, guestScore: Int)

    /** Joining the room failed; message tells why. */
    fun onJoinFailed(message: String)
}
