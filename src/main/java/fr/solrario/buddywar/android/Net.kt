package fr.solrario.buddywar.android

import android.os.Handler
import android.os.Looper
import fr.solrario.buddywar.core.Msg
import fr.solrario.buddywar.core.PROTOCOL_VERSION
import fr.solrario.buddywar.core.RoomInfo
import fr.solrario.buddywar.core.Snapshot
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** WebSocket vers le serveur, côté Android. */
object Net {
    /**
     * All WebSocket and HTTP endpoints are built from this one host, so changing it moves both.
     * The setting -Dbuddywar.server=http://127.0.0.1:8080 points both at another server.
     */
    const val HOST = "game-server.example"
    private val SERVER: String? = System.getProperty("buddywar.server")?.trimEnd('/')
    val WS_URL: String = SERVER?.let { it.replaceFirst("http", "ws") + "/ws" } ?: "wss://$HOST/ws"
    val HTTP_URL: String = SERVER ?: "https://$HOST"

    /**
     * The 15 s ping makes OkHttp notice a dead connection and report it through onFailure, which
     * resets the shared state.
     */
    val http = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()
    /**
     * Listener callbacks and writes to room are posted here so the UI only sees them on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // État partagé entre le thread du socket, l'UI (menu) et le jeu (GL).
    @Volatile var connected = false
    var room: RoomInfo? = null
    var myId = 0
    /**
     * Times are milliseconds from System.nanoTime, a monotonic clock, so OnlineGame can compare
     * them with its own nanoTime-based render time.
     */
    val snapshots = ConcurrentLinkedQueue<Pair<Long, Snapshot>>()   // (temps reçu, état)
    @Volatile var inMatch = false
    var matchSeed = 0L
    var matchTeams = 2
    var matchTeam = 0
    @Volatile var matchWinner: Int? = null

    interface Listener {
        fun onConnected(wins: Int, games: Int) {}
        fun onRoom(room: RoomInfo) {}
        fun onMatchStart() {}
        fun onError(message: String) {}
        fun onClosed() {}
    }
    var listener: Listener? = null

    private var ws: WebSocket? = null

    @Synchronized fun connect(name: String, token: String) {
        // A second connect while a socket exists does nothing; disconnect or a close clears ws
        // first.
        if (ws != null) return
        val req = Request.Builder().url(WS_URL).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Hello message: its type, the protocol version, then name and token. 512 bytes must
                // hold both strings as Msg.putStr encodes them.
                val bb = ByteBuffer.allocate(512)
                bb.put(Msg.HELLO)
                bb.putInt(PROTOCOL_VERSION)
                Msg.putStr(bb, name); Msg.putStr(bb, token)
                bb.flip(); val a = ByteArray(bb.remaining()); bb.get(a)
                webSocket.send(a.toByteString())
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val b = ByteBuffer.wrap(bytes.toByteArray())
                when (b.get()) {
                    Msg.WELCOME -> {
                        // The string after the id is read only to advance the buffer to wins and
                        // games.
                        myId = b.getInt(); Msg.getStr(b); val wins = b.getInt(); val games = b.getInt()
                        connected = true
                        main.post { listener?.onConnected(wins, games) }
                    }
                    Msg.ROOM -> {
                        val r = RoomInfo.decode(b)
                        // room is assigned inside the posted block, so it changes on the main
                        // thread in the same step as onRoom.
                        main.post { room = r; listener?.onRoom(r) }
                    }
                    Msg.MATCH_START -> {
                        matchSeed = b.getLong(); matchTeams = b.get().toInt(); matchTeam = b.get().toInt()
                        // Old snapshots and the previous winner are cleared before inMatch turns
                        // true, so the game never sees the last match's state.
                        matchWinner = null; snapshots.clear(); inMatch = true
                        main.post { listener?.onMatchStart() }
                    }
                    Msg.SNAPSHOT -> {
                        val now = System.nanoTime() / 1_000_000
                        snapshots.add(now to Snapshot.decode(b))
                        // Older snapshots are dropped here so the queue stays bounded when nobody
                        // polls it.
                        while (snapshots.size > 60) snapshots.poll()   // keep at most 60 snapshots
                    }
                    // The winner is set without a main-thread post; OnlineGame.winner polls it
                    // directly.
                    Msg.MATCH_END -> { matchWinner = b.get().toInt(); inMatch = false }
                    Msg.ERROR -> { val m = Msg.getStr(b); main.post { listener?.onError(m) } }
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, r: Response?) = closed(webSocket, "Connexion impossible : " + (t.message ?: t.javaClass.simpleName))
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket, null)
            // Failure and normal close both end here. ws, connected and inMatch reset at once;
            // room and the callbacks wait for the main thread. A callback that comes before connect
            // has stored ws waits for it; a late one of a socket that disconnect dropped, or a new
            // connect replaced, changes nothing.
            private fun closed(s: WebSocket, err: String?) { synchronized(Net) { if (ws !== s) return; ws = null }; connected = false; inMatch = false; main.post { room = null; err?.let { listener?.onError(it) }; listener?.onClosed() } }
        })
    }

    fun send(bytes: ByteArray) { ws?.send(bytes.toByteString()) }

    /** Envoie un message au serveur : alloue le buffer, écrit le type d'octet, laisse block écrire les champs. */
    inline fun send(type: Byte, block: (ByteBuffer) -> Unit = {}) {
        val b = ByteBuffer.allocate(256)
        b.put(type); block(b)
        b.flip(); val a = ByteArray(b.remaining()); b.get(a)
        send(a)
    }

    /**
     * Code 1000 is a normal WebSocket closure.
     */
    @Synchronized fun disconnect() { ws?.close(1000, null); ws = null; connected = false; room = null }
}
