/*
 * Holds lobby room settings and its members and converts them to and from a ByteBuffer. encode
 * writes the Msg.ROOM tag and then the fields. decode must be called after that tag has been
 * consumed and reads the fields back in the same order.
 */
package fr.solrario.buddywar.core

import java.nio.ByteBuffer

/** Lobby room state. */
class RoomInfo(
    val code: String,
    val hostId: Int,
    val teams: Int,
    val difficulty: Int,
    val players: List<RoomPlayer>,
    val countdown: Int,
) {
    fun encode(b: ByteBuffer) {
        // Msg.ROOM tags this message as room info; decode expects the tag already read.
        b.put(Msg.ROOM); Msg.putStr(b, code); b.putInt(hostId)
        // teams and difficulty take one byte each and countdown takes a short, so larger values
        // are truncated.
        b.put(teams.toByte()); b.put(difficulty.toByte()); b.putShort(countdown.toShort())
        // The player count is one byte and is read back as a signed value by decode.
        b.put(players.size.toByte())
        for (p in players) { b.putInt(p.id); Msg.putStr(b, p.name); b.put(p.team.toByte()) }
    }
    companion object {
        fun decode(b: ByteBuffer): RoomInfo {
            val code = Msg.getStr(b); val host = b.getInt()
            val teams = b.get().toInt(); val diff = b.get().toInt(); val cd = b.getShort().toInt()
            val n = b.get().toInt()
            val players = ArrayList<RoomPlayer>(n)
            for (i in 0 until n) players.add(RoomPlayer(b.getInt(), Msg.getStr(b), b.get().toInt()))
            return RoomInfo(code, host, teams, diff, players, cd)
        }
    }
}
