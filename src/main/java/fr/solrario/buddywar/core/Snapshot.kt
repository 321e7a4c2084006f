/*
 * Holds one tick of game state as flat lists of records and converts it to and from a ByteBuffer.
 * encode and decode must keep the same field order and widths. Team counts use a byte and every
 * other list count uses a short. Positions travel as shorts in hundredths, facing as a short
 * fraction of a turn, and boolean flags as a packed byte. newBuffer gives a fixed 16 KB big-endian
 * buffer, so a snapshot must fit within it.
 */
package fr.solrario.buddywar.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Server game-state snapshot with its binary encoding. */
class Snapshot(val tick: Int, val timeLeft: Float, val over: Boolean, val winner: Int) {
    val teams = ArrayList<TeamState>(MAX_TEAMS)
    val buddies = ArrayList<BuddyState>()
    val crates = ArrayList<CrateState>()
    val projectiles = ArrayList<ProjState>()
    val events = ArrayList<EventState>()

    fun encode(buf: ByteBuffer) {
        // The winner fits in a signed byte, so -1 travels as 0xFF and decodes back to -1.
        buf.putInt(tick); buf.putFloat(timeLeft); buf.put((if (over) 1 else 0).toByte()); buf.put(winner.toByte())
        buf.put(teams.size.toByte())
        // hqHp, active and kills are written as shorts, pad and command as bytes.
        for (t in teams) { buf.putShort(t.hqHp.toShort()); buf.put(t.pad.toByte()); buf.put((if (t.eliminated) 1 else 0).toByte()); buf.putShort(t.active.toShort()); buf.put(t.command.toByte()); buf.putShort(t.kills.toShort()) }
        buf.putShort(buddies.size.toShort())
        // Facing is stored in units of TWO_PI/10000, so π becomes 5000. Negative angles stay
        // negative shorts. Ammo is capped at 32000 to fit a short. Flags use bit 1 for carrying, 2
        // for firing, 4 for hit and 8 for moving.
        for (b in buddies) { buf.putShort(b.id.toShort()); buf.put(b.team.toByte()); putPos(buf, b.x); putPos(buf, b.z); buf.putShort((b.facing * 10000f / TWO_PI).toInt().toShort()); buf.put(b.hp.toByte()); buf.put(b.weapon.toByte()); buf.putShort(b.ammo.coerceAtMost(32000).toShort()); var fl = (if (b.carrying) 1 else 0); if (b.firing) fl = fl or 2; if (b.hit) fl = fl or 4; if (b.moving) fl = fl or 8; buf.put(fl.toByte()) }
        buf.putShort(crates.size.toShort())
        for (c in crates) { buf.putShort(c.id.toShort()); putPos(buf, c.x); putPos(buf, c.y); putPos(buf, c.z) }
        buf.putShort(projectiles.size.toShort())
        for (p in projectiles) { buf.putShort(p.id.toShort()); buf.put(p.kind.toByte()); putPos(buf, p.x); putPos(buf, p.y); putPos(buf, p.z) }
        buf.putShort(events.size.toShort())
        for (e in events) { buf.put(e.kind.toByte()); putPos(buf, e.x); putPos(buf, e.z); buf.putShort(e.param.toShort()) }
    }

    companion object {
        /**
         * Values are stored in hundredths and clamped to ±32000, so positions beyond ±320 units
         * saturate. Example: 12.345 is sent as 1234 and read back as 12.34.
         */
        private fun putPos(buf: ByteBuffer, v: Float) = buf.putShort((v * 100f).toInt().coerceIn(-32000, 32000).toShort())
        private fun getPos(buf: ByteBuffer) = buf.short / 100f

        fun decode(buf: ByteBuffer): Snapshot {
            // Constructor arguments run left to right, matching the order encode wrote them.
            val s = Snapshot(buf.int, buf.float, buf.get().toInt() == 1, buf.get().toInt())
            // The loop bound is read once, before the team entries that follow it.
            for (i in 0 until buf.get().toInt()) s.teams.add(TeamState(buf.short.toInt(), buf.get().toInt(), buf.get().toInt() == 1, buf.short.toInt(), buf.get().toInt(), buf.short.toInt()))
            for (i in 0 until buf.short) {
                val id = buf.short.toInt(); val team = buf.get().toInt(); val x = getPos(buf); val z = getPos(buf)
                val facing = buf.short / 10000f * TWO_PI
                // hp is masked to read back as 0 to 255, not as a signed byte.
                val hp = buf.get().toInt() and 0xFF; val wep = buf.get().toInt(); val ammo = buf.short.toInt(); val fl = buf.get().toInt()
                s.buddies.add(BuddyState(id, team, x, z, facing, hp, wep, ammo, (fl and 1) != 0, (fl and 2) != 0, (fl and 4) != 0, (fl and 8) != 0))
            }
            // Crate and projectile ids are read as unsigned 16-bit to match the wrapped ids from
            // Sim.
            for (i in 0 until buf.short) s.crates.add(CrateState(buf.short.toInt() and 0xFFFF, getPos(buf), getPos(buf), getPos(buf)))
            for (i in 0 until buf.short) s.projectiles.add(ProjState(buf.short.toInt() and 0xFFFF, buf.get().toInt(), getPos(buf), getPos(buf), getPos(buf)))
            for (i in 0 until buf.short) s.events.add(EventState(buf.get().toInt(), getPos(buf), getPos(buf), buf.short.toInt()))
            return s
        }

        fun newBuffer(): ByteBuffer = ByteBuffer.allocate(16384).order(ByteOrder.BIG_ENDIAN)
    }
}
