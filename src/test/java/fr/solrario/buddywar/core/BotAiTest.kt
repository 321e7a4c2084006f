/*
 * Tests the bots through the core Sim alone, stepping it by hand. One test checks that a bot team
 * delivers a crate to its pad. Another builds a duel and checks that a bot faces an enemy in range
 * and fires at it. The last plays a bots-only match to its end with a fixed seed and checks that
 * the same seed replays it exactly.
 */
package fr.solrario.buddywar.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class BotAiTest {
    @Test
    fun aBotTeamBringsACrateToItsPad() {
        val sim = Sim(11L, 2, Difficulty.NORMAL)
        var delivered = false
        // Up to 1800 steps; events are checked after every step, so a pad drop is caught in the
        // step it happens.
        repeat(60 * 30) {
            sim.step()
            if (sim.events.any { it.kind == EventKind.PAD_DROP && it.param > 0 }) delivered = true
        }
        assertTrue(delivered)
    }

    @Test
    fun aBotFacesAnEnemyInRangeAndFires() {
        val sim = Sim(1L, 2, Difficulty.HARD)
        sim.teams[1].human = true
        val bot = sim.teamBuddies(0).first()
        val enemy = sim.buddy(sim.teams[1].active)!!
        // Only the two buddies remain and there are no crates, so the bot's only target is the
        // enemy 6 units away on +x at the same z; its facing must come within 0.3 of angle 0.
        sim.buddies.retainAll { it === bot || it === enemy }
        sim.crates.clear()
        bot.x = 27f; bot.z = 30f; bot.weapon = Weapon.PISTOL; bot.ammo = 30
        enemy.x = 33f; enemy.z = 30f
        repeat(30) { sim.step() }
        assertTrue(abs(angleDiff(bot.facing, 0f)) < 0.3f)
        assertTrue(bot.ammo < 30)
        assertTrue(enemy.hp < BUDDY_MAX_HP)
    }

    private fun playOut(seed: Long): Sim {
        val sim = Sim(seed, 3, Difficulty.NORMAL)
        // Stops at the first phase change or at a cap of MATCH_SECONDS + 5 seconds of ticks, so a
        // match that never ends fails on the phase check instead of hanging.
        while (sim.phase == Phase.PLAYING && sim.tick < (MATCH_SECONDS + 5) * TICK_RATE) sim.step()
        return sim
    }

    @Test
    fun aBotsOnlyMatchEndsAndTheSameSeedPlaysItAgain() {
        val a = playOut(21L)
        assertEquals(Phase.OVER, a.phase)
        assertTrue(a.winner in 0 until 3)
        val b = playOut(21L)
        assertEquals(a.tick, b.tick)
        assertEquals(a.winner, b.winner)
        fun bytes(s: Sim) = Snapshot.newBuffer().also { s.snapshot().encode(it) }.array()
        // Byte-identical final snapshots show that the same seed replays the whole match.
        assertArrayEquals(bytes(a), bytes(b))
    }
}
