package com.obnomex.gameingo.mp

import com.obnomex.gameingo.relay.RelayStandIn
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** RelayClient against the relay stand-in, with a raw socket as the other side sending crafted frames. */
class RelayClientTest {
    /**
     * The property is set as the field initialises, before any RelayClient in a test is created.
     */
    private val relay = RelayStandIn.startOnFreePort().also { System.setProperty("gameingo.relay", it.baseUrl()) }

    @After fun stop() = relay.stop()

    private class Rec : RelayEvents {
        val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onRoomCreated(code: String) { seen += "created" }
        override fun onLobby(phase: String, hostReady: Boolean) { seen += "lobby $phase $hostReady" }
        override fun onMatchStarted(lessonId: String, worldId: Int) { seen += "start $lessonId" }
        override fun onMove(pid: String, questionIndex: Int, optionIndex: Int, tiles: List<String>?, hearts: Int) { seen += "move $questionIndex $tiles $hearts" }
        override fun onFinished(pid: String, passed: Boolean) { seen += "finished $passed" }
        override fun onPeerLeft(role: String) { seen += "left $role" }
        override fun onState(state: MatchState) { seen += "state" }
        override fun onResult(winner: String, hostScore: Int, guestScore: Int) { seen += "result $winner" }
        override fun onJoinFailed(message: String) { seen += message }
    }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Polls on the test thread in 20 ms steps and throws once 5 s have passed.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /** A raw socket in the room; everything it receives goes to [got] ("open" first). */
    private fun peer(code: String, got: MutableList<String>): WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("${relay.baseUrl()}/room/gameingo/${code.lowercase()}").build(),
        object : WebSocketListener() {
            // Recording "open" first lets a test wait until the socket is connected before
            // sending.
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { got += "open" }
            override fun onMessage(webSocket: WebSocket, text: String) { got += text }
        })

    @Test fun guestDropsBadFramesPrefersControlAndHearsFullAndHostLeaving() {
        val hostGot = Collections.synchronizedList(mutableListOf<String>())
        val host = peer("ABCDE", hostGot)
        until { "open" in hostGot }
        val guest = Rec()
        val client = RelayClient(guest).apply { joinRoom("abcde") }
        // The raw host waits until the guest's hello frame has arrived before sending anything.
        until { hostGot.any { "\"hello\"" in it } }
        listOf("not json", "[1]", """{"type":"__peer-left","role":"guest","t":"start","lessonId":"x"}""",
            """{"t":"lobby","phase":"lobby","ready":true}""").forEach { host.send(it) }
        // Of the four frames, only the lobby frame becomes an event. Text that is not JSON, a JSON
        // array, and a frame with a __peer-left type and start fields produce neither a start nor
        // a peer-left event.
        until { guest.seen.isNotEmpty() }
        assertTrue(client.welcomed)
        val third = Rec()
        // A third client joining a room that already holds two sockets gets only the join-failure
        // message.
        RelayClient(third).joinRoom("ABCDE")
        until { third.seen.isNotEmpty() }
        assertEquals(listOf("That room is full."), third.seen)
        host.close(1000, null)
        until { guest.seen.size == 2 && !client.inRoom } // close() follows the event on the socket's thread
        assertEquals(listOf("lobby lobby true", "left host"), guest.seen)
    }

    @Test fun hostTakesHelloReadyAndMovesAndHearsGuestLeaving() {
        val rec = Rec()
        val client = RelayClient(rec).apply { createRoom() }
        val got = Collections.synchronizedList(mutableListOf<String>())
        val guest = peer(client.roomCode!!, got)
        // Receiving __paired shows both sockets are in the room before the raw guest sends
        // anything.
        until { got.any { "__paired" in it } }
        guest.send("""{"t":"hello","pid":"p-x","name":"X"}""")
        guest.send("""{"t":"ready","pid":"p-x","ready":true}""")
        guest.send("""{"t":"move","pid":"p-x","questionIndex":2,"optionIndex":-1,"tiles":["a","b"],"hearts":4}""")
        // Five events: created, three lobby events with the host not ready, and the move with its
        // question index, tiles and hearts.
        until { rec.seen.size == 5 }
        assertTrue(client.guestPresent && client.guestReady)
        guest.close(1000, null)
        until { rec.seen.size == 6 }
        assertEquals(listOf("created", "lobby lobby false", "lobby lobby false", "lobby lobby false", "move 2 [a, b] 4", "left guest"), rec.seen)
        assertFalse(client.guestPresent)
    }

    @Test fun codesAreFiveCharactersWithoutLookAlikes() = repeat(500) {
        // Checks 500 generated codes. Each must have five characters from A–Z without I, L and O,
        // plus the digits 2–9, so 0 and 1 never appear.
        assertTrue(RelayClient.generateCode().matches(Regex("[A-HJKMNP-Z2-9]{5}")))
    }
}
