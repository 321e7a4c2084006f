/*
 * Drives Sim one rule at a time. arena strips a seeded match down to one human buddy per team and
 * no crates, and the extension helpers place buddies and advance steps. Each test sets fields or
 * team input, calls doAction, damage or step, and reads back team and buddy state. Timing checks
 * count 30 steps per second of match time, as the respawn test's 7 * 30 shows.
 */
package fr.solrario.buddywar.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SimRulesTest {
    /** Every team human and down to its active buddy, no crates: only what a test does happens. */
    private fun arena(teams: Int = 2): Sim {
        val sim = Sim(1L, teams, Difficulty.HARD)
        for (t in sim.teams) t.human = true
        // Only the buddy whose id is its team's active one stays, so teamBuddies starts at one per
        // team.
        sim.buddies.retainAll { sim.teams[it.team].active == it.id }
        sim.crates.clear()
        return sim
    }
    private fun Sim.me(team: Int = 0) = buddy(teams[team].active)!!
    /**
     * Returns the buddy itself, so placement can be chained after me().
     */
    private fun Buddy.at(x: Float, z: Float) = apply { this.x = x; this.z = z }
    private fun Sim.steps(n: Int) = repeat(n) { step() }

    @Test
    fun pickUpOnlyAGroundedCrateWithinReach() {
        val sim = arena(); val b = sim.me().at(30f, 30f)
        sim.crates.add(Crate(500, 31.9f, 30f).apply { y = 0f })   // 1.9 away
        sim.crates.add(Crate(501, 30.5f, 30f))                      // still falling
        assertFalse(sim.doAction(b))
        assertFalse(b.carrying)
        b.x = 30.6f
        // At 30.6 the grounded crate is 1.3 away and is taken, while the falling one only 0.1 away
        // is not. Reach therefore lies between 1.3 and 1.9.
        assertTrue(sim.doAction(b))
        assertTrue(b.carrying)
        assertEquals(listOf(501), sim.crates.map { it.id })
    }

    @Test
    fun carriedCrateIsPutOnTheOwnPadOrDropped() {
        val sim = arena(); val t = sim.teams[0]; val pad = sim.pad(0)
        val b = sim.me().at(pad.x + 1f, pad.z)
        b.carrying = true
        sim.doAction(b)
        // One unit from the pad's centre still counts as on it, so the stock goes from 0 to 1.
        assertEquals(1, t.pad); assertFalse(b.carrying)
        // A full pad takes no more: the crate falls at the buddy's feet.
        t.pad = PAD_CAPACITY; b.carrying = true
        sim.doAction(b)
        // arena emptied crates, so the crate the full pad refused is the only one.
        assertEquals(PAD_CAPACITY, t.pad); assertEquals(1, sim.crates.size)
        // Away from the pad, the crate is dropped on the ground.
        b.at(30f, 30f); b.carrying = true
        sim.doAction(b)
        assertFalse(b.carrying)
        assertEquals(2, sim.crates.size)
        assertTrue(sim.crates.all { it.y == 0f })
        assertTrue(sim.crates.last().let { Vec2(it.x, it.z).dist(30f, 30f) < 1f })
    }

    @Test
    fun openingThePadRewardsByItsStock() {
        val sim = arena(); val t = sim.teams[0]; val pad = sim.pad(0)
        val b = sim.me().at(pad.x, pad.z)
        // A stock of 3 gives a lower-tier weapon with its full ammo and empties the pad. A stock
        // of 4 gives an upper-tier one.
        t.pad = 3; sim.doAction(b)
        assertEquals(0, t.pad)
        assertTrue(b.weapon in listOf(Weapon.PISTOL, Weapon.SMG, Weapon.GRENADES))
        assertEquals(b.weapon.ammo, b.ammo)
        t.pad = 4; sim.doAction(b)
        assertTrue(b.weapon in listOf(Weapon.MINIGUN, Weapon.BAZOOKA, Weapon.SNIPER))
        // 8 crates: a new buddy with a pistol.
        t.pad = 8; sim.doAction(b)
        val team = sim.teamBuddies(0)
        assertEquals(2, team.size)
        assertEquals(Weapon.PISTOL, team.last().weapon)
        // With 5 buddies: everyone healed, and a bazooka; the same weapon again adds its ammo.
        repeat(3) { t.pad = 8; sim.doAction(b) }
        assertEquals(MAX_BUDDIES, sim.teamBuddies(0).size)
        sim.teamBuddies(0).forEach { it.hp = 10 }
        b.weapon = Weapon.BAZOOKA; b.ammo = 2
        t.pad = 8; sim.doAction(b)
        assertEquals(MAX_BUDDIES, sim.teamBuddies(0).size)
        assertTrue(sim.teamBuddies(0).all { it.hp == BUDDY_MAX_HP })
        // The bazooka's ammo is added to the 2 rounds left rather than replacing them.
        assertEquals(2 + Weapon.BAZOOKA.ammo, b.ammo)
    }

    @Test
    fun aCrateIsStolenFromAnEnemyPad() {
        val sim = arena(); val enemyPad = sim.pad(1)
        sim.teams[1].pad = 3
        val b = sim.me().at(enemyPad.x, enemyPad.z)
        // With stock on an enemy pad, the action lifts one crate from it, so 3 becomes 2.
        assertTrue(sim.doAction(b))
        assertTrue(b.carrying)
        assertEquals(2, sim.teams[1].pad)
    }

    @Test
    fun shotsSpendAmmoAndHurtEnemiesNotTeammates() {
        val sim = arena()
        val me = sim.me().at(27f, 30f)
        // The teammate stands at x 29, between the shooter at 27 and the enemy at 32, in the line
        // of fire along +x.
        val mate = Buddy(90, 0, 29f, 30f).apply { brain.think = 1000f }
        sim.buddies.add(mate)
        val enemy = sim.me(1).at(32f, 30f)
        me.weapon = Weapon.PISTOL; me.ammo = 1
        sim.teams[0].input.apply { aimX = 1f; fire = true }
        // Fire stays held for ten steps, but one round allows only one shot. That shot passes the
        // teammate and hits the enemy once.
        sim.steps(10)
        assertEquals(0, me.ammo)
        // An emptied weapon falls back to FISTS.
        assertEquals(Weapon.FISTS, me.weapon)
        assertEquals(BUDDY_MAX_HP, mate.hp)
        assertEquals(BUDDY_MAX_HP - Weapon.PISTOL.damage, enemy.hp)
    }

    @Test
    fun aDeathDropsTheCrateAndCountsAKill() {
        val sim = arena()
        val enemy = sim.me(1).at(30f, 30f).apply { carrying = true }
        sim.damage(enemy, 60, sim.me())
        assertTrue(enemy.alive); assertEquals(0, sim.teams[0].kills)
        // Two hits of 60 are dealt. The first leaves the enemy alive, so BUDDY_MAX_HP is above 60.
        // The second kills it, credits team 0 and drops the carried crate.
        sim.damage(enemy, 60, sim.me())
        assertFalse(enemy.alive)
        assertEquals(1, sim.teams[0].kills)
        assertEquals(1, sim.crates.size)
    }

    @Test
    fun aDestroyedHqEliminatesItsTeamAndTheLastTeamWins() {
        val sim = arena(3)
        val hq = sim.hq(1)
        // Fists next to the HQ, on the side that faces the middle of the map.
        val d = Vec2(30f - hq.x, 30f - hq.z); val l = d.dist(0f, 0f)
        sim.me().at(hq.x + d.x / l * 2.9f, hq.z + d.z / l * 2.9f)
        sim.teams[1].hqHp = 5
        sim.teams[0].input.fire = true
        // Three steps of fists destroy an HQ with 5 hit points. Two teams are still standing, so
        // the match goes on.
        sim.steps(3)
        assertTrue(sim.teams[1].eliminated)
        assertTrue(sim.teamBuddies(1).isEmpty())
        assertEquals(Phase.PLAYING, sim.phase)
        // No respawn for an eliminated team.
        sim.steps(300)
        assertTrue(sim.teamBuddies(1).isEmpty())
        sim.teams[2].hqHp = 0
        // Team 2 loses its HQ, which leaves team 0 as the last team and the winner.
        sim.step()
        assertEquals(Phase.OVER, sim.phase)
        assertEquals(0, sim.winner)
    }

    @Test
    fun atTimeOutTheBestScoreWins() {
        val sim = arena()
        sim.teams[1].kills = 3
        // One step of about 1/30 s uses up the remaining 0.02 s, and team 1's 3 kills beat team
        // 0's none.
        sim.timeLeft = 0.02f
        sim.step()
        assertEquals(Phase.OVER, sim.phase)
        assertEquals(1, sim.winner)
        assertTrue(sim.snapshot().over)
    }

    @Test
    fun aTeamUnderThreeBuddiesGetsOneBackAfterEightSeconds() {
        val sim = arena()
        // arena left each team one buddy. After seven seconds team 1 still has one, and by nine
        // seconds it has two.
        sim.steps(7 * 30)
        assertEquals(1, sim.teamBuddies(1).size)
        sim.steps(2 * 30)
        assertEquals(2, sim.teamBuddies(1).size)
    }

    @Test
    fun playerInputSwitchesCommandsMovesAndAims() {
        // This is not an arena: teams are full and the difficulty is Sim's default.
        val sim = Sim(3L, 2)
        val t = sim.teams[0]; t.human = true
        val ids = sim.teamBuddies(0).map { it.id }
        assertEquals(ids[0], t.active)
        // Switch 1 selects the second buddy, and after switch values 2 and then 3 the selection is
        // back on the first.
        t.input.switch = 1; sim.step()
        assertEquals(ids[1], t.active)
        t.input.switch = 2; sim.step(); t.input.switch = 3; sim.step()
        assertEquals(ids[0], t.active)
        t.input.command = 1; sim.step()
        assertEquals(Command.GATHER, t.command)
        // After command 2 and then 7, the command is FOLLOW.
        t.input.command = 2; sim.step(); t.input.command = 7; sim.step()
        assertEquals(Command.FOLLOW, t.command)

        val b = sim.buddy(t.active)!!
        t.input.moveX = 0.5f; sim.step()
        // Half a stick along x gives half of BUDDY_SPEED at once with no vz, and a facing of 0
        // radians points along +x.
        assertEquals(BUDDY_SPEED / 2, b.vx, 0.01f); assertEquals(0f, b.vz, 0f)
        assertEquals(0f, b.facing, 0.001f)
        // The right stick wins over the direction of travel.
        t.input.aimZ = 1f; sim.step()
        // aimZ 1 turns the facing to pi/2 while movement stays along x.
        assertEquals((Math.PI / 2).toFloat(), b.facing, 0.001f)
        t.input.moveX = 0f; sim.step()
        // Releasing the stick stops the buddy within one step.
        assertEquals(0f, b.vx, 0f)
    }
}
