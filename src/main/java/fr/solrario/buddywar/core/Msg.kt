/*
 * Defines one-byte message tags for the client/server binary protocol, plus ByteBuffer helpers for
 * strings and team input. A string travels as a short byte count followed by its UTF-8 bytes. An
 * input message is a fixed nine-byte frame: the tag, four quantised axes, a fire flag, and three
 * fields narrowed to one byte each.
 */
package fr.solrario.buddywar.core

import java.nio.ByteBuffer

/** Binary protocol: tag byte + payload. */
object Msg {
    // Client -> server
    const val HELLO: Byte = 1
    const val CREATE_ROOM: Byte = 2
    const val JOIN_ROOM: Byte = 3
    const val QUICK_MATCH: Byte = 4
    const val LEAVE_ROOM: Byte = 5
    const val START: Byte = 6
    const val INPUT: Byte = 7
    const val SET_TEAM: Byte = 8
    // Server -> client
    const val WELCOME: Byte = 101
    const val ROOM: Byte = 102
    const val MATCH_START: Byte = 103
    const val SNAPSHOT: Byte = 104
    const val MATCH_END: Byte = 105
    const val ERROR: Byte = 106

    fun putStr(b: ByteBuffer, s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        b.putShort(bytes.size.toShort()); b.put(bytes)
    }
    fun getStr(b: ByteBuffer): String {
        val n = b.short.toInt()
        // Refuses negative or over-1024 lengths before allocating the array.
        require(n in 0..1024)
        val bytes = ByteArray(n); b.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    fun encodeInput(b: ByteBuffer, i: TeamInput) {
        b.put(INPUT)
        // Axes as signed bytes * 127
        fun q(v: Float) = (v * 127).toInt().toByte()
        b.put(q(i.moveX)); b.put(q(i.moveZ))
        b.put(q(i.aimX)); b.put(q(i.aimZ))
        b.put(if (i.fire) 1 else 0)
        b.put(i.action.toByte())
        b.put(i.switch.toByte())
        b.put(i.command.toByte())
    }
    /**
     * Reads no tag byte, so the caller must already have consumed INPUT.
     */
    fun decodeInput(b: ByteBuffer, into: TeamInput) {
        // Byte 63 decodes back to about 0.496.
        fun q(v: Byte) = v / 127f
        into.moveX = q(b.get()); into.moveZ = q(b.get())
        into.aimX = q(b.get()); into.aimZ = q(b.get())
        into.fire = b.get().toInt() != 0
        into.action = b.get().toInt()
        into.switch = b.get().toInt()
        into.command = b.get().toInt()
    }
}
