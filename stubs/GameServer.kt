/*
 * Plain stand-in for Buddy War's game server, which is not rebuilt here: it serves the app's
 * WebSocket protocol (core Msg, RoomInfo, Snapshot) and its two HTTP calls on this machine, with
 * okhttp's MockWebServer doing the HTTP and the WebSocket upgrade and the core's Sim playing the
 * matches. Start: see the README (arguments port=, versionCode=, countdown=, seconds=).
 */
package stubs

import fr.solrario.buddywar.core.Difficulty
import fr.solrario.buddywar.core.Msg
import fr.solrario.buddywar.core.PROTOCOL_VERSION
import fr.solrario.buddywar.core.Phase
import fr.solrario.buddywar.core.RoomInfo
import fr.solrario.buddywar.core.RoomPlayer
import fr.solrario.buddywar.core.Sim
import fr.solrario.buddywar.core.Snapshot
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * [versionCode] is what GET /api/version reports, [countdown] the quick rooms' seconds before
 * their match, [seconds] the length of a match.
 */
class GameServer(
    @Volatile var versionCode: Int = 1,
    private val countdown: Int = 10,
    private val seconds: Int = 480,
) {
    private class Player(val ws: WebSocket, val id: Int) {
        var name = ""; var token = ""; var room: Room? = null; var team = 0
    }

    private class Room(val code: String, val teams: Int, val difficulty: Int, val quick: Boolean) {
        val players = ArrayList<Player>()
        var host = 0
        var countdown = -1
        /** A quick room counts down from a player's arrival; after a match it waits for one. */
        var counting = false
        var sim: Sim? = null
    }

    private class Result(var name: String, var wins: Int = 0, var games: Int = 0)

    // Every state change runs on this one thread: socket callbacks are handed to it.
    private val loop = Executors.newSingleThreadScheduledExecutor()
    private val web = MockWebServer()
    private val players = HashMap<WebSocket, Player>()
    private val rooms = LinkedHashMap<String, Room>()
    private val results = LinkedHashMap<String, Result>()
    private var nextId = 1
    private var ticks = 0L

    val url: String get() = "http://127.0.0.1:${web.port}"

    fun start(port: Int): GameServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/ws" -> MockResponse().withWebSocketUpgrade(Socket())
                "/api/leaderboard" -> json(onLoop { leaderboard() })
                "/api/version" -> json(JSONObject().put("versionCode", versionCode).put("url", "/buddywar-$versionCode.apk").toString())
                else -> MockResponse().setResponseCode(404)
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        loop.scheduleAtFixedRate({ runCatching { tick() }.onFailure { it.printStackTrace() } }, 0, 1000L / 30, TimeUnit.MILLISECONDS)
        return this
    }

    /** Stops serving; the open sockets are closed under the players. */
    fun stop() {
        loop.shutdownNow()
        web.shutdown()
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun <T> onLoop(f: () -> T): T = loop.submit(f).get()

    private inner class Socket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            loop.execute { players[webSocket] = Player(webSocket, nextId++) }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val b = ByteBuffer.wrap(bytes.toByteArray())
            loop.execute { players[webSocket]?.let { runCatching { handle(it, b) } } }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(webSocket: WebSocket) = loop.execute { players.remove(webSocket)?.let { leave(it) } }
    }

    private fun handle(p: Player, b: ByteBuffer) {
        when (b.get()) {
            Msg.HELLO -> {
                if (b.int != PROTOCOL_VERSION) return error(p, "Version du jeu trop ancienne")
                p.name = Msg.getStr(b); p.token = Msg.getStr(b)
                val r = results.getOrPut(p.token) { Result(p.name) }.also { it.name = p.name }
                send(p, Msg.WELCOME) { it.putInt(p.id); Msg.putStr(it, p.name); it.putInt(r.wins); it.putInt(r.games) }
            }
            Msg.QUICK_MATCH -> {
                leave(p)
                val room = rooms.values.firstOrNull { it.quick && it.sim == null && freeTeam(it) >= 0 }
                    ?: newRoom(4, Difficulty.NORMAL.ordinal, true).also { it.countdown = countdown }
                join(p, room)
            }
            Msg.CREATE_ROOM -> {
                val teams = b.get().toInt().coerceIn(2, 4)
                val diff = b.get().toInt().coerceIn(0, Difficulty.entries.size - 1)
                leave(p)
                join(p, newRoom(teams, diff, false))
            }
            Msg.JOIN_ROOM -> {
                val room = rooms[Msg.getStr(b).uppercase()] ?: return error(p, "Aucune salle avec ce code")
                if (room.sim != null || freeTeam(room) < 0) return error(p, "La salle est pleine")
                leave(p)
                join(p, room)
            }
            Msg.SET_TEAM -> {
                val room = p.room ?: return
                val t = b.get().toInt()
                if (room.sim == null && t in 0 until room.teams && room.players.none { it.team == t }) {
                    p.team = t; sendRoom(room)
                }
            }
            Msg.START -> p.room?.let { if (it.host == p.id && it.sim == null) startMatch(it) }
            Msg.LEAVE_ROOM -> leave(p)
            Msg.INPUT -> p.room?.sim?.let { Msg.decodeInput(b, it.teams[p.team].input) }
        }
    }

    private fun newRoom(teams: Int, difficulty: Int, quick: Boolean): Room {
        var code: String
        do code = (1..4).map { ('A'..'Z').random() }.joinToString("") while (code in rooms)
        return Room(code, teams, difficulty, quick).also { rooms[code] = it }
    }

    private fun freeTeam(room: Room) = (0 until room.teams).firstOrNull { t -> room.players.none { it.team == t } } ?: -1

    private fun join(p: Player, room: Room) {
        if (room.players.isEmpty()) room.host = p.id
        p.room = room; p.team = freeTeam(room)
        room.counting = room.quick
        room.players.add(p)
        sendRoom(room)
    }

    /** The host passes on, an empty room closes, and in a match the team goes back to the bots. */
    private fun leave(p: Player) {
        val room = p.room ?: return
        p.room = null
        room.players.remove(p)
        room.sim?.let { it.teams[p.team].human = false }
        if (room.players.isEmpty()) { rooms.remove(room.code); return }
        if (room.host == p.id) room.host = room.players[0].id
        sendRoom(room)
    }

    private fun startMatch(room: Room) {
        val seed = System.nanoTime()
        val sim = Sim(seed, room.teams, Difficulty.entries[room.difficulty])
        sim.timeLeft = seconds.toFloat()
        for (p in room.players) sim.teams[p.team].human = true
        room.sim = sim; room.countdown = -1
        for (p in room.players) send(p, Msg.MATCH_START) { it.putLong(seed); it.put(room.teams.toByte()); it.put(p.team.toByte()) }
    }

    private fun tick() {
        ticks++
        for (room in rooms.values.toList()) {
            val sim = room.sim
            if (sim == null) {
                // Quick rooms count down, one ROOM a second, and start at 0.
                if (room.quick && room.counting && ticks % 30 == 0L) {
                    room.countdown--
                    if (room.countdown <= 0) startMatch(room) else sendRoom(room)
                }
                continue
            }
            sim.step(); sim.collectEvents()
            if (ticks % 2 == 0L || sim.phase == Phase.OVER) {
                val buf = Snapshot.newBuffer().put(Msg.SNAPSHOT)
                sim.snapshot().encode(buf)
                room.players.forEach { send(it, buf) }
            }
            if (sim.phase == Phase.OVER) endMatch(room, sim)
        }
    }

    private fun endMatch(room: Room, sim: Sim) {
        for (p in room.players) {
            send(p, Msg.MATCH_END) { it.put(sim.winner.toByte()) }
            val r = results.getOrPut(p.token) { Result(p.name) }
            r.games++
            if (sim.winner == p.team) r.wins++
        }
        // The room waits again.
        room.sim = null
        room.countdown = if (room.quick) countdown else -1
        room.counting = false
        sendRoom(room)
    }

    private fun leaderboard(): String {
        val list = JSONArray()
        results.values.filter { it.games > 0 }.sortedByDescending { it.wins }.forEach {
            list.put(JSONObject().put("name", it.name).put("wins", it.wins).put("games", it.games))
        }
        return list.toString()
    }

    private fun sendRoom(room: Room) {
        val info = RoomInfo(room.code, room.host, room.teams, room.difficulty,
            room.players.map { RoomPlayer(it.id, it.name, it.team) }, room.countdown)
        val buf = ByteBuffer.allocate(1024)
        info.encode(buf)
        room.players.forEach { send(it, buf) }
    }

    private fun error(p: Player, message: String) = send(p, Msg.ERROR) { Msg.putStr(it, message) }

    private fun send(p: Player, type: Byte, body: (ByteBuffer) -> Unit) =
        send(p, ByteBuffer.allocate(1024).put(type).also(body))

    /** Sends what was written in [buf], which stays as it is for the next player. */
    private fun send(p: Player, buf: ByteBuffer) {
        val d = buf.duplicate(); d.flip()
        p.ws.send(d.toByteString())
    }
}

fun main(args: Array<String>) {
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = GameServer(
        versionCode = opts["versionCode"]?.toInt() ?: 1,
        countdown = opts["countdown"]?.toInt() ?: 10,
        seconds = opts["seconds"]?.toInt() ?: 480,
    ).start(opts["port"]?.toInt() ?: 8080)
    println("Serveur de jeu (stand-in) à l'écoute sur ${server.url}")
}
