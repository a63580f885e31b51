// Stand-in for the game's WebSocket relay server, for local runs and tests: it only pairs two
// sockets per room and relays their frames. Rooms are keyed by the path /room/gameingo/{code};
// first socket = host, second = guest, a third gets {"type":"__full"} and is closed. It never
// answers game messages itself. Built on org.java-websocket:Java-WebSocket (no own framing).
package com.obnomex.gameingo.relay;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class RelayStandIn extends WebSocketServer {
    private static final String PREFIX = "/room/gameingo/";

    /** The two slots of one room; a null slot is free. */
    private static final class Room { WebSocket host, guest; }

    /** What a paired-in socket carries as attachment: its room key and role. */
    private static final class Seat {
        final String key; final boolean host;
        Seat(String key, boolean host) { this.key = key; this.host = host; }
    }

    private final Map<String, Room> rooms = new HashMap<>(); // guarded by itself
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** Binds 127.0.0.1:port (0 = any free port); call start() to listen. */
    public RelayStandIn(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static RelayStandIn startOnFreePort() {
        RelayStandIn relay = new RelayStandIn(0);
        relay.start();
        return relay;
    }

    /** Starts the server and blocks until it is listening (so port() is known). */
    @Override
    public void start() {
        super.start();
        boolean up;
        try { up = started.await(10, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
        if (!up) throw new IllegalStateException("relay did not start within 10 s");
        if (startError != null) throw new IllegalStateException("relay failed to start", startError);
    }

    public int port() { return getPort(); }

    public String baseUrl() { return "ws://127.0.0.1:" + port(); }

    @Override
    public void stop() {
        try { super.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Override public void onStart() { started.countDown(); }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { startError = ex; started.countDown(); } // server-level (e.g. bind) failure
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String key = handshake.getResourceDescriptor().split("\\?", 2)[0];
        if (!key.startsWith(PREFIX) || key.length() == PREFIX.length()) { conn.close(); return; }
        synchronized (rooms) {
            Room room = rooms.computeIfAbsent(key, k -> new Room());
            if (room.host == null) { room.host = conn; conn.setAttachment(new Seat(key, true)); }
            else if (room.guest == null) { room.guest = conn; conn.setAttachment(new Seat(key, false)); }
            else { send(conn, "{\"type\":\"__full\"}"); conn.close(); return; }
            if (room.host != null && room.guest != null) {
                send(room.host, "{\"type\":\"__paired\"}");
                send(room.guest, "{\"type\":\"__paired\"}");
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Seat seat = conn.getAttachment();
        if (seat == null) return; // rejected socket (bad path or room full)
        synchronized (rooms) {
            Room room = rooms.get(seat.key);
            if (room == null) return;
            if (seat.host && room.host == conn) room.host = null;
            else if (!seat.host && room.guest == conn) room.guest = null;
            else return;
            WebSocket other = seat.host ? room.guest : room.host;
            if (other == null) rooms.remove(seat.key);
            else send(other, "{\"type\":\"__peer-left\",\"role\":\"" + (seat.host ? "host" : "guest") + "\"}");
        }
    }

    @Override public void onMessage(WebSocket conn, String text) { WebSocket o = peer(conn); if (o != null) send(o, text); }

    @Override public void onMessage(WebSocket conn, ByteBuffer b) { WebSocket o = peer(conn); if (o != null && o.isOpen()) o.send(b); }

    private WebSocket peer(WebSocket conn) {
        Seat seat = conn.getAttachment();
        if (seat == null) return null;
        synchronized (rooms) {
            Room room = rooms.get(seat.key);
            return room == null ? null : seat.host ? room.guest : room.host;
        }
    }

    private static void send(WebSocket conn, String text) { if (conn.isOpen()) conn.send(text); }

    public static void main(String[] args) {
        RelayStandIn relay = new RelayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        relay.start();
        System.out.println(relay.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(relay::stop));
    }
}
