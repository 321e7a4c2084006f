/*
 * Drives every buddy not steered by a player, once per tick. update walks a snapshot of the
 * buddies and skips dead ones and the active buddy of a human team. It counts down brain.think and
 * calls decide when the timer runs out, then always calls act. decide picks a Goal in priority
 * order (visible enemy, delivery, opening the pad, then the team role) and stores it with a target
 * or crate id in the Brain. act turns that goal into velocity, facing and firing through goTo and
 * strafe. It sets think to 0 to force a re-plan on the next tick whenever a goal ends or fails.
 */
package fr.solrario.buddywar.core

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Has no state of its own: all per-bot memory lives in each buddy's Brain, so one instance serves
 * every team.
 */
class BotAi(private val sim: Sim) {

    private val diff get() = sim.difficulty

    private fun sq(v: Float) = v.sq()

    fun update() {
        // parcourir une copie de la liste
        for (b in sim.buddies.toTypedArray()) {
            if (!b.alive) continue
            val team = sim.teams[b.team]
            if (team.human && b.id == team.active) continue
            b.brain.think -= DT
            if (b.brain.think <= 0f) {
                // The re-plan interval is staggered by id so bots do not all decide on the same
                // tick; for example, id 7 gives 0.2 + 2 * 0.01 = 0.22.
                b.brain.think = 0.2f + (b.id % 5) * 0.01f
                decide(b, team)
            }
            // act runs on every tick, not only after a re-plan, so movement keeps tracking moving
            // targets between decisions.
            act(b, team)
        }
    }

    private fun enemiesOf(b: Buddy) = sim.buddies.filter { it.alive && it.team != b.team }

    /**
     * Candidates are sorted by squared distance before the line-of-sight test, so a nearer enemy
     * behind a wall is passed over for a farther visible one; returns null when none qualifies.
     */
    private fun visibleEnemy(b: Buddy, range: Float): Buddy? =
        enemiesOf(b)
            .filter { sq(it.x - b.x) + sq(it.z - b.z) < range * range }
            .sortedBy { sq(it.x - b.x) + sq(it.z - b.z) }
            .firstOrNull { sim.map.lineOfSight(b.x, b.z, it.x, it.z) }

    /** Rôle stable des bots (hors humain) : 1-2 pillards de caisses, les autres attaquent le QG. */
    private fun role(b: Buddy, t: Team): Goal {
        // On a human team, the goal mirrors the player's command.
        if (t.human) return when (t.command) {
            Command.FOLLOW -> Goal.FOLLOW
            Command.GATHER -> Goal.FETCH
            Command.ATTACK -> Goal.ATTACK_HQ
        }
        val teammates = sim.teamBuddies(b.team).sortedBy { it.id }
        // Ranks follow id order: a team of 3 has one raider (rank 0), and a team of 5 has two
        // (ranks 0 and 1).
        val raiders = if (teammates.size < 4) 1 else 2
        val rank = teammates.indexOf(b)
        // les bots à poings restent pilleurs quel que soit leur rang
        if (rank >= raiders && b.weapon != Weapon.FISTS) return Goal.ATTACK_HQ
        return Goal.FETCH
    }

    private fun freeCrate(b: Buddy): Crate? {
        // Ignores b's own claim so it can pick its current crate again on a re-plan.
        val claimed = sim.buddies.filter { it.alive && it !== b && it.team == b.team && it.brain.goal == Goal.FETCH }
            .map { it.brain.crateId }.toSet()
        return sim.crates
            .filter { it.y < 3f && it.id !in claimed }
            .minByOrNull { sq(it.x - b.x) + sq(it.z - b.z) }
    }

    private fun decide(b: Buddy, t: Team) {
        val br = b.brain
        // 1. défense prioritaire
        // distance d'engagement : poings -> courte ; armé -> un poil dans sa portée
        val engage = if (b.weapon == Weapon.FISTS) 5f
        else min(b.weapon.range * 0.9f, diff.fireRange + b.weapon.tier * 2f)
        // A carrier only reacts to enemies within 3, so it keeps delivering otherwise.
        val enemy = visibleEnemy(b, if (b.carrying) 3f else engage); enemy?.let {
            // targetSeen restarts only for a new target, so the reaction delay in act counts from
            // the first sighting of that enemy.
            if (br.targetId != it.id) { br.targetId = it.id; br.targetSeen = 0f }
            br.goal = Goal.FIGHT; return
        }
        // Cleared so that later goals never inherit an enemy id; STEAL and the fallback below
        // reuse targetId for a team index.
        br.targetId = -1
        // 2. livrer si porteur
        if (b.carrying) { br.goal = Goal.DELIVER; return }

        val size = sim.teamBuddies(b.team).size
        // 3. bots seulement : ouvrir le pad si le stock atteint le seuil ou s'il n'y a
        // rien à piller pour un bot à poings.
        if (!t.human && t.pad > 0) {
            // A team under 5 with timeLeft above 60 waits for a stock of 8; otherwise 4 is enough.
            val alertPad = if (size < 5 && sim.timeLeft > 60f) 8 else 4
            // seul un pilleur (ou un bot à poings sans caisse libre) va ouvrir
            val raider = role(b, t) == Goal.FETCH
            val noArmeAPiller = b.weapon == Weapon.FISTS && freeCrate(b) == null
            // True when the stock reaches the threshold, when a fists bot has no free crate, or
            // when a lone fists bot has any stock at all.
            val temps = t.pad >= alertPad || noArmeAPiller ||
                (t.pad >= 1 && b.weapon == Weapon.FISTS && size == 1)
            if (temps && (raider || noArmeAPiller)) { br.goal = Goal.OPEN; return }
        }

        // 4. rôle (voir role())
        when (role(b, t)) {
            Goal.FETCH -> {
                val crate = freeCrate(b)
                // Human teams fetch whenever a crate is free; bot teams stop fetching once their
                // pad holds 8.
                if (crate != null && (t.human || t.pad < 8)) {
                    br.goal = Goal.FETCH; br.crateId = crate.id; return
                }
                // rien à piller → voler le pad adverse le plus proche, sinon QG
                val nearest = sim.teams.filter { it.index != b.team && it.pad > 0 }
                    .minByOrNull { sim.pad(it.index).dist(b.x, b.z) }
                // Bots steal from the enemy pad nearest to them; human teams follow instead. Here
                // targetId holds a team index, not a buddy id.
                if (nearest != null && !t.human) { br.goal = Goal.STEAL; br.targetId = nearest.index }
                else { br.goal = if (t.human) Goal.FOLLOW else Goal.ATTACK_HQ; br.targetId = nearest?.index ?: -1 }
            }
            Goal.FOLLOW -> br.goal = Goal.FOLLOW
            else -> {
                // à poings et pad vide : aller chercher une caisse plutôt qu'attaquer
                if (b.weapon == Weapon.FISTS && t.pad == 0 && !t.human) {
                    // crateId becomes -1 when nothing is free; act then stops the bot and forces a
                    // re-plan.
                    br.goal = Goal.FETCH; br.crateId = freeCrate(b)?.id ?: -1
                } else br.goal = Goal.ATTACK_HQ
            }
        }
    }

    private fun act(b: Buddy, t: Team) {
        val br = b.brain
        // Cleared on every tick; only FIGHT and ATTACK_HQ set it again.
        b.firing = false
        when (br.goal) {
            Goal.IDLE -> stop(b)
            Goal.FETCH -> {
                val crate = sim.crates.firstOrNull { it.id == br.crateId }
                // A vanished crate also stops the bot, while a raised one leaves its last velocity
                // in place until the re-plan.
                if (crate == null || crate.y > 2.5f) { br.think = 0f; if (crate == null) stop(b); return }
                else {
                    goTo(b, crate.x, crate.z)
                    // Pickup needs the crate on the ground (y == 0) and within 80% of
                    // PICKUP_RANGE, with both sides compared squared.
                    if (crate.y == 0f && sq(crate.x - b.x) + sq(crate.z - b.z) < sq(PICKUP_RANGE * 0.8f)) {
                        sim.doAction(b); br.think = 0f   // prend la caisse
                    }
                }
            }
            Goal.FOLLOW -> {
                val lead = sim.buddy(t.active)
                if (lead == null || !lead.alive || lead === b) { stop(b); return }
                val d = sqrt(sq(lead.x - b.x) + sq(lead.z - b.z))
                if (d > 3.5f) goTo(b, lead.x, lead.z) else stop(b)
            }
            Goal.FIGHT -> {
                val e = sim.buddy(br.targetId)
                if (e == null || !e.alive) { br.think = 0f; stop(b); return }
                br.targetSeen += DT
                // tir en avant (aim leading, approx) + dispersion de visée selon difficulté
                val dx = e.x - b.x; val dz = e.z - b.z
                val d = sqrt(dx * dx + dz * dz)
                // Lead time is 60% of the projectile flight time; for d = 10 and speed 20 that is
                // 0.3, so the aim goes to the enemy position plus 0.3 times its velocity.
                val lead = if (b.weapon.speed > 0) (d / b.weapon.speed) * 0.6f else 0f
                // Each bot draws a new offset in ±aimError once every 15 ticks, phased by its id.
                if (sim.tick % 15 == b.id % 15)
                    br.aimOffset = (sim.rnd.nextFloat() - 0.5f) * 2f * diff.aimError
                b.facing = atan2(dz + e.vz * lead, dx + e.vx * lead) + br.aimOffset
                // portée d'engagement : poings = accroché, armé = ~55% de sa portée
                val engage = if (b.weapon == Weapon.FISTS) 0.9f else b.weapon.range * 0.55f
                // With range 20, engage is 11: beyond 11.5 the bot closes in while keeping its
                // aim, under 9 it backs off, and in between it circles sideways at half magnitude.
                if (d > engage + 0.5f) goTo(b, e.x, e.z, keepFacing = true)
                else if (d < engage - 2f && b.weapon != Weapon.FISTS) strafe(b, -dx / d, -dz / d)
                else strafe(b, -dz / d * 0.5f, dx / d * 0.5f)
                // Fires only once targetSeen exceeds the difficulty's reaction time and the enemy
                // is within weapon range.
                if (br.targetSeen > diff.reaction && d < b.weapon.range) b.firing = true
            }
            Goal.DELIVER -> {
                val pad = sim.pad(b.team); goTo(b, pad.x, pad.z)
                if (pad.dist(b.x, b.z) < PAD_RANGE * 0.7f) { sim.doAction(b); br.think = 0f }
            }
            Goal.OPEN -> {
                val pad = sim.pad(b.team); goTo(b, pad.x, pad.z)
                // Calls doAction only while stock remains, but re-plans either way.
                if (pad.dist(b.x, b.z) < PAD_RANGE * 0.7f) { if (t.pad > 0) sim.doAction(b); br.think = 0f }
            }
            Goal.STEAL -> {
                // cible un pad valide ; sinon on replanifie
                val tgt = br.targetId.takeIf { it in sim.teams.indices } ?: run { br.think = 0f; return }
                val pad = sim.pad(tgt); goTo(b, pad.x, pad.z)
                if (pad.dist(b.x, b.z) < PAD_RANGE * 0.7f) { sim.doAction(b); br.think = 0f }
            }
            Goal.ATTACK_HQ -> {
                val foes = sim.teams.filter { it.index != b.team && !it.eliminated }
                // Aims for the nearest HQ of a team that is not eliminated; with none left, the
                // bot stops.
                val foe = foes.minByOrNull { sim.hq(it.index).dist(b.x, b.z) } ?: run { stop(b); return }
                val hq = sim.hq(foe.index)
                val d = hq.dist(b.x, b.z)
                // portée d'engagement du QG : poings = au corps à corps ; armé = dans sa portée utile
                val engage = if (b.weapon == Weapon.FISTS) 2.8f else min(b.weapon.range * 0.7f, 9f)
                // sans ligne de vue il faut s'en rapprocher pour tirer
                if (d > engage || (!sim.map.lineOfSight(b.x, b.z, hq.x, hq.z) && d > 3f)) {
                    goTo(b, hq.x, hq.z)
                } else {
                    stop(b)
                    b.facing = atan2(hq.z - b.z, hq.x - b.x)
                    b.firing = true
                }
            }
        }
        // anti-blocage
        br.stuckTimer += DT
        // Every 1.5 of accumulated time, a move under 0.3 while velocity is still set drops the
        // cached path and forces a re-plan.
        if (br.stuckTimer > 1.5f) {
            val moved = sqrt(sq(b.x - br.lastX) + sq(b.z - br.lastZ))
            if (moved < 0.3f && (b.vx != 0f || b.vz != 0f)) { br.path = null; br.think = 0f }
            br.stuckTimer = 0f; br.lastX = b.x; br.lastZ = b.z
        }
    }

    private fun stop(b: Buddy) { b.vx = 0f; b.vz = 0f }

    private fun strafe(b: Buddy, dx: Float, dz: Float) {
        // The floor avoids division by zero, and min(l, 1) scales speed, so the half-magnitude
        // circling vector moves at 0.6 * 0.5 = 30% of base speed.
        val l = sqrt(dx * dx + dz * dz).coerceAtLeast(0.001f)
        val speed = if (b.carrying) CARRY_SPEED else BUDDY_SPEED
        val sp = speed * 0.6f * min(l, 1f)
        val vx = dx / l * sp; val vz = dz / l * sp
        // Probes 0.2 ahead; on a collision it stops rather than sliding.
        if (!sim.collides(b.x + vx * 0.2f, b.z + vz * 0.2f)) { b.vx = vx; b.vz = vz } else stop(b)
    }

    /** Déplacement vers (tx,tz) avec contournement via nav grid. */
    private fun goTo(b: Buddy, tx: Float, tz: Float, keepFacing: Boolean = false) {
        val br = b.brain
        val speed = if (b.carrying) CARRY_SPEED else BUDDY_SPEED
        var gx = tx; var gz = tz
        if (!sim.nav.clear(b.x, b.z, tx, tz)) {
            // The path is rebuilt when none is cached or when the goal has moved more than 2 (4
            // squared).
            if (br.path == null || sq(br.pathGoalX - tx) + sq(br.pathGoalZ - tz) > 4f) {
                br.path = sim.nav.find(b.x, b.z, tx, tz); br.pathIdx = 0; br.pathGoalX = tx; br.pathGoalZ = tz
            }
            val path = br.path
            // If find returned null or the path is used up, the bot heads straight for the target.
            if (path != null && br.pathIdx < path.size) {
                var wp = path[br.pathIdx]
                // Advances once it is within 0.6 of a waypoint, but holds on the last one.
                if (wp.dist(b.x, b.z) < 0.6f && br.pathIdx < path.size - 1) wp = path[++br.pathIdx]
                gx = wp.x; gz = wp.z
            }
        } else br.path = null
        val dx = gx - b.x; val dz = gz - b.z
        val d = sqrt(dx * dx + dz * dz)
        // Within 0.15 the bot stops; this also keeps d away from zero in the division below.
        if (d < 0.15f) { stop(b); return }
        b.vx = dx / d * speed; b.vz = dz / d * speed
        // keepFacing lets FIGHT keep the aim it has already set.
        if (!keepFacing) b.facing = atan2(dz, dx)
    }

    private fun dir(a: Float): Pair<Float, Float> { val c = cos(a); val s = sin(a); return c to s }
}
