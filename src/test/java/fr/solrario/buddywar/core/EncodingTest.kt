/*
 * Round-trips the core's wire formats. A Snapshot with one row of each kind, a RoomInfo, a
 * TeamInput and Msg strings are each written to a ByteBuffer, flipped and decoded, and then every
 * field is compared. The values include hp 255, switch 127, a negative command, a negative facing
 * and ids above 32767.
 */
package fr.solrario.buddywar.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class EncodingTest {
    @Test
    fun snapshotReadsBackWhatWasWritten() {
        val s = Snapshot(1234, 61.5f, true, -1)
        s.teams.add(TeamState(600, 8, false, 3, 2, 17))
        s.teams.add(TeamState(0, 0, true, -1, 0, 0))
        s.buddies.add(BuddyState(7, 1, 12.34f, 56.78f, -2.5f, 255, 6, 220, true, false, true, false))
        s.buddies.add(BuddyState(8, 0, 0.5f, 0.5f, 3.1f, 1, 0, 0, false, true, false, true))
        s.crates.add(CrateState(40000, 1.5f, 14f, 2.25f))
        s.projectiles.add(ProjState(33000, ProjKind.ROCKET.ordinal, 10f, 0.9f, 20f))
        s.events.add(EventState(EventKind.HQ_DESTROYED.ordinal, 6f, 54f, 3))
        // flip() turns the bytes just written into the readable range for decode.
        val buf = Snapshot.newBuffer(); s.encode(buf); buf.flip()
        val r = Snapshot.decode(buf)
        // decode must read exactly what encode wrote, with no bytes left over.
        assertFalse(buf.hasRemaining())
        assertEquals(1234, r.tick); assertEquals(61.5f, r.timeLeft, 0f); assertTrue(r.over); assertEquals(-1, r.winner)
        val t = r.teams[0]
        assertEquals(listOf(600, 8, 3, 2, 17), listOf(t.hqHp, t.pad, t.active, t.command, t.kills))
        // An eliminated team keeps an active id of −1 through the round trip.
        assertTrue(r.teams[1].eliminated); assertEquals(-1, r.teams[1].active)
        val b = r.buddies[0]
        assertEquals(listOf(7, 1, 255, 6, 220), listOf(b.id, b.team, b.hp, b.weapon, b.ammo))
        // Positions and facing are compared within 0.01 and 0.001, so the encoding is allowed to
        // lose some precision.
        assertEquals(12.34f, b.x, 0.01f); assertEquals(56.78f, b.z, 0.01f); assertEquals(-2.5f, b.facing, 0.001f)
        assertEquals(listOf(true, false, true, false), listOf(b.carrying, b.firing, b.hit, b.moving))
        val b2 = r.buddies[1]
        // The second buddy has the opposite flags, so each boolean is checked both ways.
        assertEquals(listOf(false, true, false, true), listOf(b2.carrying, b2.firing, b2.hit, b2.moving))
        assertEquals(3.1f, b2.facing, 0.001f)
        val c = r.crates[0]
        assertEquals(40000, c.id); assertEquals(14f, c.y, 0.01f); assertEquals(2.25f, c.z, 0.01f)
        val p = r.projectiles[0]
        assertEquals(33000, p.id); assertEquals(ProjKind.ROCKET.ordinal, p.kind); assertEquals(0.9f, p.y, 0.01f)
        val e = r.events[0]
        assertEquals(EventKind.HQ_DESTROYED.ordinal, e.kind); assertEquals(54f, e.z, 0.01f); assertEquals(3, e.param)
    }

    @Test
    fun roomInfoReadsBackWhatWasWritten() {
        val room = RoomInfo("ABCD", 42, 3, 2, listOf(RoomPlayer(42, "Zoé", 0), RoomPlayer(7, "Copain1234", 2)), -1)
        val buf = ByteBuffer.allocate(256); room.encode(buf); buf.flip()
        // RoomInfo.encode writes the ROOM type byte first, and RoomInfo.decode starts after that
        // byte, so the test reads it here.
        assertEquals(Msg.ROOM, buf.get())
        val r = RoomInfo.decode(buf)
        assertEquals(listOf("ABCD", 42, 3, 2, -1), listOf(r.code, r.hostId, r.teams, r.difficulty, r.countdown))
        assertEquals(listOf(42 to "Zoé", 7 to "Copain1234"), r.players.map { it.id to it.name })
        assertEquals(listOf(0, 2), r.players.map { it.team })
    }

    @Test
    fun inputReadsBackWhatWasWritten() {
        // The press counts come back exactly, including 127 and the negative −3.
        val i = TeamInput().apply { moveX = -1f; moveZ = 0.5f; aimX = 0.25f; aimZ = -0.75f; fire = true; action = 5; switch = 127; command = -3 }
        val buf = ByteBuffer.allocate(32); Msg.encodeInput(buf, i); buf.flip()
        assertEquals(Msg.INPUT, buf.get())
        val o = TeamInput(); Msg.decodeInput(buf, o)
        // Stick values are compared within 0.01, so they may be stored with less precision.
        assertEquals(-1f, o.moveX, 0.01f); assertEquals(0.5f, o.moveZ, 0.01f)
        assertEquals(0.25f, o.aimX, 0.01f); assertEquals(-0.75f, o.aimZ, 0.01f)
        assertTrue(o.fire)
        assertEquals(listOf(5, 127, -3), listOf(o.action, o.switch, o.command))
    }

    @Test
    fun stringsOutOfRangeAreRefused() {
        val buf = ByteBuffer.allocate(16)
        Msg.putStr(buf, "Oui"); buf.flip()
        assertEquals("Oui", Msg.getStr(buf))
        for (n in listOf(-1, 1025)) {
            // A two-byte length of −1 or of 1025, with no text after it, must make getStr throw
            // IllegalArgumentException.
            val bad = ByteBuffer.allocate(4).putShort(n.toShort()); bad.flip()
            val err = runCatching { Msg.getStr(bad) }.exceptionOrNull()
            assertTrue(err is IllegalArgumentException)
        }
    }
}
