package com.obnomex.gameingo.mp

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Leaves out look-alike characters (0/O, 1/I/L).
private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

// Keep-alive ping interval.
private const val PING_SECONDS = 20L

// Time allowed for joining a room.
private const val JOIN_BUDGET_SECONDS = 20L

/** The relay to connect to; the system property gameingo.relay points it elsewhere (e.g. a local stand-in). */
internal val RELAY_BASE: String get() = System.getProperty("gameingo.relay") ?: "wss://game-relay.example"

/**
 * Realtime multiplayer client over a WebSocket relay room.
 *
 * It carries only match-control messages (lobby handshake, start,
 * per-answer moves, finished, results). The host owns the lobby and
 * the authoritative state snapshot; the guest mirrors it.
 */
class RelayClient(private val events: RelayEvents) {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The scope itself is never cancelled; ping and join jobs are cancelled one by one in close().
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private var socket: WebSocket? = null
    private var pingJob: Job? = null
    private var joinJob: Job? = null

    var role: Role? = null
        private set
    var roomCode: String? = null
        private set

    /** Host: a guest has said hello and is in the lobby. */
    var guestPresent = false
        private set
    /** Guest: the host has welcomed us at least once. */
    var welcomed = false
        private set
    /** Host-local ready flag. */
    var hostReady = false
        private set
    /** Host: the guest's last reported ready flag. */
    var guestReady = false
        private set

    /** Per-session identity sent as `pid`. */
    val myPid: String = "p-${UUID.randomUUID().toString().replace("-", "").take(8)}"
    /** Display name sent with the guest's hello. */
    var myName = "Player-${myPid.substring(2, 6).uppercase()}"
        private set

    val inRoom: Boolean get() = role != null
    val isHost get() = role == Role.HOST
    val isGuest get() = role == Role.GUEST

    /** Five characters from an alphabet without the look-alikes I, L, O, 0 and 1. */
    companion object {
        fun generateCode(): String {
            // There are 31 symbols, which gives 31^5 = 28,629,151 possible codes.
            return (1..5).map { CODE_ALPHABET.random() }.joinToString("")
        }
    }

    fun createRoom() {
        role = Role.HOST
        roomCode = generateCode()
        guestPresent = false
        connect()
        // roomCode was set just above, so the !! cannot fail here.
        events.onRoomCreated(roomCode!!)
        broadcastLobby("lobby", false)
    }

    fun joinRoom(code: String) {
        role = Role.GUEST
        roomCode = code.trim().uppercase()
        welcomed = false
        connect()
        // If the host never answers (bad code / wrong relay), fail after 20s
        // instead of sitting on "connecting…".
        joinJob = scope.launch {
            delay(JOIN_BUDGET_SECONDS * 1000)
            // close() cancels this job, but the flags are rechecked in case the role or welcome
            // changed during the wait.
            if (isActive && isGuest && !welcomed) failJoin("Room not found — check the code and try again.")
        }
    }

    private fun connect() {
        // The room path is lowercased while the stored code is uppercase, so a guest typing any
        // case reaches the same room as the host.
        val code = roomCode!!.lowercase()
        val client = OkHttpClient.Builder()
            .pingInterval(0, TimeUnit.MILLISECONDS) // we app-level ping below
            .build()
        val req = Request.Builder().url("$RELAY_BASE/room/gameingo/$code").build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                startPing()
            }

            override fun onMessage(ws: WebSocket, text: String) = handleRaw(text)

            override fun onClosed(ws: WebSocket, code: Int, reason: String) = onSocketLost()

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // A socket that dies before pairing is a failed join, not a
                // mid-match drop.
                if (!welcomed && isGuest) failJoin("Could not reach the room relay — check your connection and try again.")
                else onSocketLost()
            }
        })
    }

    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                delay(PING_SECONDS * 1000)
                // Each ping is labelled with the sender's role, so a host sends
                // {"t":"ping","from":"host"}.
                sendRaw("""{"t":"ping","from":"${if (isHost) "host" else "guest"}"}""")
            }
        }
    }

    private fun onSocketLost() {
        pingJob?.cancel()
        // A guest that was never welcomed reports no peer loss here; its failed join is reported
        // by onFailure or the timeout instead.
        if (isGuest && welcomed) events.onPeerLeft("host")
        else if (isHost) events.onPeerLeft("guest")
        close()
    }

    private fun failJoin(reason: String) {
        events.onJoinFailed(reason)
        close()
    }

    /** Tell the peer we are leaving, then close the socket. */
    fun leaveRoom() {
        // Only the guest's leave frame carries its pid, while the host's frame has just `t` and
        // `from`.
        if (isGuest) sendRaw(obj("leave", "pid" to myPid))
        else if (isHost) sendRaw(obj("leave"))
        close()
    }

    /** Close the socket and reset room state. Safe to call repeatedly. */
    fun close() {
        pingJob?.cancel()
        joinJob?.cancel()
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null)
        socket = null
        role = null
        roomCode = null
        guestPresent = false
        welcomed = false
    }

    /** Guest: send the ready toggle to the host. Host: store it and rebroadcast the lobby. */
    fun setReady(ready: Boolean) {
        if (isGuest) guestReady = ready // the guest keeps its own flag, which onLobby reads back
        if (isGuest) sendRaw(obj("ready", "pid" to myPid, "ready" to ready))
        else if (isHost) {
            hostReady = ready
            // The host's own listener receives the same onLobby event that the guest gets from the
            // frame.
            broadcastLobby("lobby", ready)
        }
    }

    /** Host: (re)broadcast the lobby so the guest sees phase + ready. */
    fun broadcastLobby(phase: String, hostReady: Boolean) {
        if (!isHost) return
        sendRaw(obj("lobby", "phase" to phase, "ready" to hostReady))
        events.onLobby(phase, hostReady)
    }

    /** Host: start the match on both sides. */
    fun hostStartMatch(lessonId: String, worldId: Int) {
        if (!isHost) return
        sendRaw(obj("start", "lessonId" to lessonId, "worldId" to worldId))
        events.onMatchStarted(lessonId, worldId)
    }

    /** Send this client's gameplay frame (host or guest symmetric). */
    fun sendMove(questionIndex: Int, optionIndex: Int, tiles: List<String>?, hearts: Int) {
        // For example, ["a","b"] becomes ["a","b"] and a null list becomes the literal null.
        val tilesJson = tiles?.joinToString(",", "[", "]") { "\"$it\"" } ?: "null"
        sendRaw(
            """{"t":"move","from":"${if (isHost) "host" else "guest"}","pid":"$myPid","questionIndex":$questionIndex,"optionIndex":$optionIndex,"tiles":$tilesJson,"hearts":$hearts}"""
        )
    }

    /** Host: broadcast the authoritative state snapshot. */
    fun hostBroadcastState(state: MatchState) {
        if (!isHost) return
        sendRaw(
            """{"t":"state","from":"host","hostScore":${state.hostScore},"hostHearts":${state.hostHearts},"hostProgress":${state.hostProgress},"guestScore":${state.guestScore},"guestHearts":${state.guestHearts},"guestProgress":${state.guestProgress}}"""
        )
    }

    /** Either side: report that this client finished. */
    fun sendFinished(passed: Boolean) {
        sendRaw(obj("finished", "pid" to myPid, "passed" to passed))
    }

    /** Host: announce the winner to the other side. */
    fun hostSendResult(winner: String, hostScore: Int, guestScore: Int) {
        if (!isHost) return
        sendRaw(obj("result", "winner" to winner, "hostScore" to hostScore, "guestScore" to guestScore))
        events.onResult(winner, hostScore, guestScore)
    }

    /** Host: send both sides back to the lobby. */
    fun hostBackToLobby() {
        if (!isHost) return
        sendRaw(obj("tolobby"))
        broadcastLobby("lobby", false)
    }

    // ---- inbound ----------------------------------------------------------

    private fun handleRaw(raw: String) {
        // Unparseable text and valid JSON that is not an object both throw here, so either kind of
        // frame is dropped without notice.
        val data: JsonObject = try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            return
        }
        // Relay control frames use `type`; peer frames use `t`.
        val type = data["type"]?.jsonPrimitive?.contentOrNull
        // A frame carrying `type` is handled only as relay control, even if it also has `t`.
        if (type != null) {
            handleControl(type, data)
            return
        }
        val kind = data["t"]?.jsonPrimitive?.contentOrNull ?: return
        if (isHost) hostOnMessage(kind, data)
        else if (isGuest) guestOnMessage(kind, data)
    }

    private fun handleControl(type: String, data: JsonObject) {
        when (type) {
            "__full" -> if (isGuest && !welcomed) failJoin("That room is full.")
            "__paired" -> if (isGuest) {
                sendRaw(obj("hello", "pid" to myPid, "name" to myName))
            }
            "__peer-left" -> {
                val who = data["role"]?.jsonPrimitive?.contentOrNull
                when {
                    isGuest && who == "host" -> { events.onPeerLeft("host"); close() }
                    // The host keeps its room open after the guest leaves, whereas a guest closes
                    // when the host leaves.
                    isHost -> { guestPresent = false; events.onPeerLeft("guest") }
                }
            }
        }
    }

    private fun hostOnMessage(kind: String, data: JsonObject) {
        when (kind) {
            "hello" -> { guestPresent = true; broadcastLobby("lobby", false) }
            "ready" -> { guestReady = data["ready"]?.jsonPrimitive?.booleanOrNull ?: false; broadcastLobby("lobby", hostReady) }
            "leave" -> { guestPresent = false; events.onPeerLeft("guest") }
            "move" -> events.onMove(
                data["pid"]?.jsonPrimitive?.contentOrNull ?: "",
                data["questionIndex"]?.jsonPrimitive?.intOrNull ?: -1,
                data["optionIndex"]?.jsonPrimitive?.intOrNull ?: -1,
                (data["tiles"] as? JsonArray)
                    ?.map { it.jsonPrimitive.content },
                data["hearts"]?.jsonPrimitive?.intOrNull ?: 5,
            )
            "finished" -> events.onFinished(
                data["pid"]?.jsonPrimitive?.contentOrNull ?: "",
                data["passed"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }
    }

    private fun guestOnMessage(kind: String, data: JsonObject) {
        when (kind) {
            "lobby" -> {
                // The first lobby frame from the host counts as the welcome and stops the 20s join
                // timeout.
                if (!welcomed) {
                    welcomed = true
                    joinJob?.cancel()
                }
                events.onLobby(
                    data["phase"]?.jsonPrimitive?.contentOrNull ?: "lobby",
                    data["ready"]?.jsonPrimitive?.booleanOrNull ?: false,
                )
            }
            "start" -> events.onMatchStarted(
                data["lessonId"]?.jsonPrimitive?.contentOrNull ?: "",
                data["worldId"]?.jsonPrimitive?.intOrNull ?: 0,
            )
            "state" -> events.onState(
                MatchState(
                    hostScore = data["hostScore"]?.jsonPrimitive?.intOrNull ?: 0,
                    hostHearts = data["hostHearts"]?.jsonPrimitive?.intOrNull ?: 5,
                    hostProgress = data["hostProgress"]?.jsonPrimitive?.intOrNull ?: 0,
                    guestScore = data["guestScore"]?.jsonPrimitive?.intOrNull ?: 0,
                    guestHearts = data["guestHearts"]?.jsonPrimitive?.intOrNull ?: 5,
                    guestProgress = data["guestProgress"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            )
            "result" -> events.onResult(
                data["winner"]?.jsonPrimitive?.contentOrNull ?: "",
                data["hostScore"]?.jsonPrimitive?.intOrNull ?: 0,
                data["guestScore"]?.jsonPrimitive?.intOrNull ?: 0,
            )
            "tolobby" -> events.onLobby("lobby", false)
            "leave" -> { events.onPeerLeft("host"); close() }
        }
    }

    // ---- encoding ---------------------------------------------------------

    private fun sendRaw(text: String) {
        // After close() the socket is null, so sends become no-ops.
        socket?.send(text)
    }

    /** Build a `{"t":kind,"from":role,...extra}` frame. `extra` values are
     *  emitted as scalars (ints/bools raw, null as null, anything else quoted). */
    private fun obj(kind: String, vararg extra: Pair<String, Any?>): String {
        // When no role is set, the frame is labelled as coming from the guest.
        val from = if (isHost) "host" else "guest"
        val tail = extra.joinToString(",") { (k, v) ->
            when (v) {
                is Int -> """"$k":$v"""
                is Boolean -> """"$k":$v"""
                null -> """"$k":null"""
                else -> """"$k":"$v""""
            }
        }
        // For example, obj("leave") gives {"t":"leave","from":"host"}, and obj("ready", "pid" to
        // "p-1", "ready" to true) gives {"t":"ready","from":"guest","pid":"p-1","ready":true}.
        return if (tail.isEmpty()) """{"t":"$kind","from":"$from"}"""
        else """{"t":"$kind","from":"$from",$tail}"""
    }
}
