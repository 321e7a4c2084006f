/*
 * Runs a whole match in fixed steps. step advances one tick in a set order (crates, respawns with
 * team input, bot AI, movement, firing, projectiles, end check) and mutates the shared lists of
 * buddies, crates and projectiles. The map and the random generator both derive from seed. Each
 * step refills events, so collectEvents must be called after every step for snapshot to report
 * those events. snapshot copies the state into plain records and drains the queue. Once phase is
 * OVER, step does nothing.
 */
package fr.solrario.buddywar.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

fun Float.sq() = this * this

/**
 * Returns the unsigned smallest angle between a and b, in 0..π. Kotlin's % keeps the sign, so both
 * ends are wrapped. Example: a = 0.1, b = 6.2 gives d = 6.1, which exceeds π and becomes about
 * -0.183, so the result is 0.183.
 */
fun angleDiff(a: Float, b: Float): Float {
    var d = (b - a) % TWO_PI
    if (d > Math.PI.toFloat()) d -= TWO_PI
    if (d < -Math.PI.toFloat()) d += TWO_PI
    return abs(d)
}

/**
 * Deterministic fixed-tick (30 Hz) match simulation. Human-controlled teams
 * are driven by their input, the others by the bot AI; rendering consumes
 * [snapshot] output only.
 */
class Sim(val seed: Long, val teamCount: Int, val difficulty: Difficulty = Difficulty.NORMAL) {
    val map = GameMap(seed)
    /**
     * All random draws made by this class (crate timing and spots, spread, pad rewards) come from
     * this one generator.
     */
    val rnd = Random(seed xor 0x5DEECE66DL)
    /**
     * Each team's index picks its corner through CORNER_ORDER, and the corner selects its HQ, pad
     * and spawn positions.
     */
    val teams: List<Team> = (0 until teamCount).map { Team(it, GameMap.CORNER_ORDER[it]) }
    val buddies = ArrayList<Buddy>()
    val crates = ArrayList<Crate>()
    val projectiles = ArrayList<Projectile>()
    val events = ArrayList<GameEvent>()

    var tick = 0
    var timeLeft = MATCH_SECONDS.toFloat()
    var phase = Phase.PLAYING
    var winner = -1

    private var nextId = 1
    private var nextBuddyId = 1
    private var crateTimer = 2f
    private val ai = BotAi(this)
    val nav = Nav(map)

    init {
        require(teamCount in 2..MAX_TEAMS)
        for (t in teams) {
            repeat(START_BUDDIES) { spawnBuddy(t.index) }
            // The first buddy spawned for each team starts as its active one.
            t.active = buddies.first { it.team == t.index }.id
        }
        // start with a few crates already on the ground
        repeat(6) { spawnCrate(onGround = true) }
    }

    /**
     * Ids wrap within 16 bits to fit the short fields in Snapshot. The first id handed out is 2,
     * and after 65535 the count restarts at 0.
     */
    private fun newId(): Int { nextId = (nextId + 1) and 0xFFFF; return nextId }

    fun hq(team: Int) = map.hqPos[teams[team].corner]
    fun pad(team: Int) = map.padPos[teams[team].corner]

    fun teamBuddies(team: Int) = buddies.filter { it.team == team && it.alive }
    fun buddy(id: Int) = buddies.firstOrNull { it.id == id }

    private fun spawnBuddy(team: Int): Buddy {
        val base = map.spawnPos[teams[team].corner]
        val live = teamBuddies(team).size
        // Buddies line up three per row, 1.2 apart. Example: with 4 already alive, live % 3 - 1 =
        // 0 and live / 3 = 1, so the new buddy spawns at base.x, base.z + 1.2.
        val b = Buddy(nextBuddyId++, team, base.x + (live % 3 - 1) * 1.2f, base.z + (live / 3) * 1.2f)
        // New buddies face the map centre.
        b.facing = atan2(GameMap.SIZE / 2 - b.z, GameMap.SIZE / 2 - b.x)
        buddies.add(b)
        return b
    }

    private fun spawnCrate(onGround: Boolean = false) {
        // A crate lands near the centre 60% of the time.
        val p = map.randomFreePoint(rnd, nearCenter = rnd.nextFloat() < 0.6f)
        // A crate is airborne unless onGround is set, and step lowers it each tick.
        crates.add(Crate(newId(), p.x, p.z).also { if (onGround) it.y = 0f })
    }

    /** Advance one tick. */
    fun step() {
        // Once the match ends, the state freezes and events stay as they were.
        if (phase == Phase.OVER) return
        // events holds only this tick's events. collectEvents keeps them before the next step
        // wipes them.
        events.clear()
        tick++
        timeLeft -= DT

        // ---- crates: spawning + gravity drop from sky -------------------
        crateTimer -= DT
        if (crateTimer <= 0f) {
            // The next spawn comes after 3.2 to 5.7 s. The cap also counts crates still falling.
            crateTimer = 3.2f + rnd.nextFloat() * 2.5f
            if (crates.size < MAX_GROUND_CRATES) spawnCrate()
        }
        for (c in crates) if (c.y > 0f) {
            // Crates fall at 6 units/s. After reaching 0 they skip this branch, so the landing
            // event fires once.
            c.y = (c.y - 6f * DT).coerceAtLeast(0f)
            if (c.y == 0f) events.add(GameEvent(EventKind.CRATE_LANDED, c.x, c.z))
        }

        // ---- respawn timers (one buddy every 8 s while below 3) + input --
        for (t in teams) {
            if (t.eliminated) continue
            val alive = teamBuddies(t.index).size
            // The timer runs only while the team is short of START_BUDDIES and resets once it is
            // full again, so each missing buddy waits a full RESPAWN_SECONDS.
            if (alive < START_BUDDIES) {
                t.respawn += DT
                if (t.respawn >= RESPAWN_SECONDS) {
                    t.respawn = 0f
                    val nb = spawnBuddy(t.index)
                    events.add(GameEvent(EventKind.NEW_BUDDY, nb.x, nb.z, t.index))
                }
            } else t.respawn = 0f
            // Eliminated teams are skipped above, so they get no input handling either.
            handleTeamInput(t)
        }

        // ---- bots think and command -------------------------------------
        ai.update()

        // ---- movement ------------------------------------------------------
        for (b in buddies) if (b.alive) moveBuddy(b)

        // ---- weapons / firing ----------------------------------------------
        for (b in buddies) if (b.alive) {
            b.cooldown = max(0f, b.cooldown - DT)
            b.hitFlash = max(0f, b.hitFlash - DT)
            if (b.firing && !b.carrying && b.cooldown <= 0f) fire(b)
        }

        // ---- projectiles -----------------------------------------------------
        updateProjectiles()

        checkEnd()
    }

    // -------- per-team input: keep an active buddy, map human controls onto it ---
    private fun handleTeamInput(t: Team) {
        val inp = t.input
        var b = buddy(t.active)
        // If the active buddy died, control passes to the first living teammate with its path
        // cleared. A team with no buddies left keeps -1.
        if (b == null || !b.alive) {
            b = teamBuddies(t.index).firstOrNull()
            t.active = b?.id ?: -1
            b ?: return
            b.brain.path = null
        }
        // Bot teams need only a valid active id. The AI drives their movement.
        if (!t.human) return

        // switch, command and action act as toggles. A change in value triggers one action,
        // however long it is held.
        if (inp.switch != t.seenSwitch) {
            t.seenSwitch = inp.switch
            val mates = teamBuddies(t.index)
            val idx = mates.indexOf(b)
            b.firing = false
            // The active buddy is alive and therefore in mates, so this picks the next living
            // teammate and wraps to the first.
            b = mates[(idx + 1) % mates.size]
            t.active = b.id
            b.brain.path = null
        }
        if (inp.command != t.seenCommand) {
            t.seenCommand = inp.command
            t.command = Command.entries[(t.command.ordinal + 1) % Command.entries.size]
        }

        val mvx = inp.moveX.coerceIn(-1f, 1f)
        val mvz = inp.moveZ.coerceIn(-1f, 1f)
        // Length is capped at 1, and the direction is normalized before scaling. Example: moveX =
        // moveZ = 1 gives mag 1 and (0.707, 0.707) · speed, so diagonals are not faster.
        val mag = sqrt(mvx * mvx + mvz * mvz).coerceAtMost(1f)
        val speed = if (b.carrying) CARRY_SPEED else BUDDY_SPEED
        if (mag > 0.08f) {
            b.vx = mvx / sqrt(mvx * mvx + mvz * mvz) * mag * speed
            b.vz = mvz / sqrt(mvx * mvx + mvz * mvz) * mag * speed
        } else {
            b.vx = 0f; b.vz = 0f
        }
        // aim: right stick overrides, else face movement
        if (sqrt(inp.aimX * inp.aimX + inp.aimZ * inp.aimZ) > 0.2f)
            b.facing = atan2(inp.aimZ, inp.aimX)
        else if (mag > 0.08f)
            b.facing = atan2(mvz, mvx)

        b.firing = inp.fire
        if (inp.action != t.seenAction) {
            t.seenAction = inp.action
            doAction(b)
        }
    }

    /** Context action: place or drop a carried crate, pick one up, open the own pad or loot an enemy pad. */
    fun doAction(b: Buddy): Boolean {
        val t = teams[b.team]
        val pad = pad(b.team)
        // A carried crate always ends here: stacked on the own pad when near and not full,
        // otherwise dropped in front.
        if (b.carrying) {
            if (pad.dist(b.x, b.z) < PAD_RANGE && t.pad < PAD_CAPACITY) {
                b.carrying = false
                t.pad += 1
                events.add(GameEvent(EventKind.PAD_DROP, pad.x, pad.z, t.pad))
            } else {
                dropCrate(b)
            }
            return true
        }
        // nearest grounded crate within reach
        val crate = crates.filter { it.y == 0f }.minByOrNull { (it.x - b.x).sq() + (it.z - b.z).sq() }
        if (crate != null && sqrt((crate.x - b.x).sq() + (crate.z - b.z).sq()) < PICKUP_RANGE) {
            crates.remove(crate)
            b.carrying = true
            events.add(GameEvent(EventKind.PICKUP, b.x, b.z))
            return true
        }
        // Opening the own pad comes after pickup, so a nearby crate wins over the pad.
        if (pad.dist(b.x, b.z) < PAD_RANGE && t.pad > 0) {
            openPad(b)
            return true
        }
        // Looting takes one crate from the first enemy pad in range, in team index order, and the
        // buddy then carries it.
        for (other in teams) {
            if (other.index != b.team && other.pad > 0 &&
                pad(other.index).dist(b.x, b.z) < PAD_RANGE
            ) {
                other.pad -= 1
                b.carrying = true
                events.add(GameEvent(EventKind.PICKUP, b.x, b.z))
                return true
            }
        }
        return false
    }

    private fun dropCrate(b: Buddy) {
        b.carrying = false
        // The crate goes 0.9 ahead along the facing. Each axis falls back to the buddy's own
        // coordinate if that offset is blocked, so a wall in front leaves the crate at the buddy's
        // feet.
        val ox = b.x + cos(b.facing) * 0.9f
        val oz = b.z + sin(b.facing) * 0.9f
        val dx = if (map.blockedAt(ox, b.z + sin(b.facing) * 0.9f)) b.x else ox
        val dz = if (map.blockedAt(b.x + cos(b.facing) * 0.9f, oz)) b.z else oz
        val nc = Crate(newId(), dx, dz)
        nc.y = 0f // dropped crates rest on the ground
        crates.add(nc)
    }

    /**
     * Pad rewards: 8+ crates → new buddy, or a team heal plus bazooka when the team has 5;
     * 4+ → heavy weapon; otherwise a possible heal plus a light weapon.
     */
    private fun openPad(b: Buddy) {
        val t = teams[b.team]
        val level = t.pad
        // The whole stack is spent on opening, whatever the reward.
        t.pad = 0
        val pos = pad(b.team)
        events.add(GameEvent(EventKind.PAD_OPEN, pos.x, pos.z, level))
        // Branches are tested from the highest level down. openPad is reached only when the pad is
        // non-empty, so the else branch covers levels 1 to 3.
        when {
            level >= PAD_CAPACITY -> {
                if (teamBuddies(b.team).size < MAX_BUDDIES) {
                    val nb = spawnBuddy(b.team)
                    nb.x = pos.x; nb.z = pos.z + 1.4f
                    nb.weapon = Weapon.PISTOL; nb.ammo = Weapon.PISTOL.ammo
                    events.add(GameEvent(EventKind.NEW_BUDDY, nb.x, nb.z, b.team))
                } else { // team full: heal everyone and hand out a bazooka
                    for (x in teamBuddies(b.team)) x.hp = BUDDY_MAX_HP
                    give(b, Weapon.BAZOOKA)
                }
            }
            level >= 4 -> give(b, listOf(Weapon.MINIGUN, Weapon.BAZOOKA, Weapon.SNIPER).random(rnd))
            else -> {
                // A 25% chance heals 50, capped at BUDDY_MAX_HP.
                if (rnd.nextFloat() < 0.25f && b.hp < BUDDY_MAX_HP) b.hp = min(BUDDY_MAX_HP, b.hp + 50)
                give(b, listOf(Weapon.PISTOL, Weapon.SMG, Weapon.GRENADES).random(rnd))
            }
        }
    }

    private fun give(b: Buddy, w: Weapon) {
        // The same weapon adds its full ammo load. A different weapon replaces both the weapon and
        // the ammo.
        if (b.weapon == w) b.ammo += w.ammo else { b.weapon = w; b.ammo = w.ammo }
    }

    private fun moveBuddy(b: Buddy) {
        // push overlapping buddies apart
        for (o in buddies) if (o !== b && o.alive) {
            val dx = b.x - o.x; val dz = b.z - o.z
            val d2 = dx * dx + dz * dz
            // Buddies closer than about 0.894 (squared distance 0.8) are pushed by half the gap to
            // 0.9. Example: at d = 0.5 the push is 0.2. Each buddy moves only itself, and the
            // other gets its push on its own turn. The 1e-5 floor avoids dividing by zero when two
            // buddies coincide.
            if (d2 < 0.8f && d2 > 1e-5f) {
                val d = sqrt(d2); val push = (0.9f - d) * 0.5f
                b.x += dx / d * push; b.z += dz / d * push
            }
        }
        // Axes move separately, so a blocked axis stops while the other continues and buddies
        // slide along walls.
        val nx = b.x + b.vx * DT
        if (!collides(nx, b.z)) b.x = nx
        val nz = b.z + b.vz * DT
        if (!collides(b.x, nz)) b.z = nz
        b.x = b.x.coerceIn(BUDDY_RADIUS, GameMap.SIZE - BUDDY_RADIUS)
        b.z = b.z.coerceIn(BUDDY_RADIUS, GameMap.SIZE - BUDDY_RADIUS)
    }

    fun collides(x: Float, z: Float): Boolean {
        // Tests the four corners of a square of half-size BUDDY_RADIUS.
        val r = BUDDY_RADIUS
        return map.blockedAt(x - r, z - r) || map.blockedAt(x + r, z - r) ||
                map.blockedAt(x - r, z + r) || map.blockedAt(x + r, z + r)
    }

    // -------- weapons ---------------------------------------------------
    private fun fire(b: Buddy) {
        val w = b.weapon
        b.cooldown = w.cooldown
        val dx = cos(b.facing); val dz = sin(b.facing)
        if (w == Weapon.FISTS) {
            events.add(GameEvent(EventKind.PUNCH, b.x, b.z))
            val target = buddies.filter { it.alive && it.team != b.team }
                .minByOrNull { (it.x - b.x).sq() + (it.z - b.z).sq() }
            if (target != null) {
                val ddx = target.x - b.x; val ddz = target.z - b.z
                val d = sqrt(ddx * ddx + ddz * ddz)
                // Hits only inside range and in front: the cosine between facing and target must
                // exceed 0.3, roughly within 72° of straight ahead. The hit also knocks the target
                // 0.5 away.
                if (d < w.range && (dx * ddx + dz * ddz) / max(d, 0.001f) > 0.3f) {
                    damage(target, w.damage, b)
                    target.x += ddx / max(d, 0.001f) * 0.5f
                    target.z += ddz / max(d, 0.001f) * 0.5f
                }
            }
            // punching an HQ
            for (t in teams) if (t.index != b.team && !t.eliminated &&
                hq(t.index).dist(b.x, b.z) < 3.2f
            ) damageHq(t, w.damage, b)
            return
        }
        // A buddy out of ammo swaps to fists without firing this tick. The cooldown set above
        // still applies.
        if (b.ammo <= 0) { b.weapon = Weapon.FISTS; return }
        b.ammo -= 1
        val spread = w.spread
        // Spread is uniform within ±spread radians of the facing.
        val ang = b.facing + (rnd.nextFloat() - 0.5f) * 2f * spread
        val ox = b.x + dx * 0.6f; val oz = b.z + dz * 0.6f
        projectiles.add(
            Projectile(
                newId(), w.projectile, b.team, b.id, ox, 0.9f, oz,
                cos(ang) * w.speed,
                if (w.projectile == ProjKind.GRENADE) 6.0f else 0f,
                sin(ang) * w.speed, w.damage,
                if (w.projectile == ProjKind.GRENADE) 1.6f else w.range / w.speed
            )
        )
        events.add(GameEvent(EventKind.SHOT, ox, oz, w.ordinal))
        if (b.ammo <= 0) b.weapon = Weapon.FISTS
    }

    private fun updateProjectiles() {
        val it = projectiles.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.ttl -= DT
            var dead = p.ttl <= 0f
            var explode = false
            if (p.kind == ProjKind.GRENADE) {
                // Grenades lose 0.6 vertical speed per tick. A wall flips and halves the speed on
                // that axis. The ground bounces them with 35% of their vertical speed and trims
                // horizontal speed to 60%. They ignore buddies and explode only when the fuse runs
                // out.
                p.vy -= 0.6f
                val nx = p.x + p.vx * DT
                val nz = p.z + p.vz * DT
                if (map.blockedAt(nx, p.z)) { p.vx = -p.vx * 0.5f } else p.x = nx
                if (map.blockedAt(p.x, nz)) { p.vz = -p.vz * 0.5f } else p.z = nz
                p.y += p.vy * DT
                if (p.y <= 0.15f) { p.y = 0.15f; p.vy = -p.vy * 0.35f; p.vx *= 0.6f; p.vz *= 0.6f }
                if (p.ttl <= 0f) explode = true
            } else {
                // three sub-steps per tick
                for (s in 0 until 3) {
                    p.x += p.vx * DT / 3f
                    p.z += p.vz * DT / 3f
                    // Leaving the map removes a shot without exploding it, rockets included.
                    if (p.x < 0 || p.z < 0 || p.x > GameMap.SIZE ||
                        p.z > GameMap.SIZE) { dead = true; break }
                    val cell = map[map.cellOf(p.x), map.cellOf(p.z)]
                    if (cell == GameMap.HQ) {
                        // attribute the hit to the nearest HQ
                        val t = teams.minBy { hq(it.index).dist(p.x, p.z) }
                        if (t.index != p.team) {
                            if (p.kind == ProjKind.ROCKET) explode = true
                            else damageHq(t, p.damage, buddy(p.owner))
                        }
                        dead = true; break
                    }
                    if (cell == GameMap.WALL || cell == GameMap.ROCK || cell == GameMap.TREE) {
                        if (p.kind == ProjKind.ROCKET) explode = true
                        dead = true; break
                    }
                    var hit: Buddy? = null
                    // A hit needs squared distance under 0.25, so a centre within 0.5.
                    for (b in buddies) if (b.alive && b.team != p.team &&
                        (b.x - p.x).sq() + (b.z - p.z).sq() < 0.25f
                    ) { hit = b; break }
                    if (hit != null) {
                        // A rocket leaves damage to its explosion. The explode branch below
                        // removes it even though dead is not set.
                        if (p.kind == ProjKind.ROCKET) explode = true
                        else { damage(hit, p.damage, buddy(p.owner)); dead = true }
                        break
                    }
                }
                // A rocket that runs out of time still explodes where it is.
                if (p.ttl <= 0f && p.kind == ProjKind.ROCKET) explode = true
            }
            if (explode) {
                explosion(p.x, p.z, 3.2f, p.damage, p.team, buddy(p.owner))
                it.remove(); continue
            }
            if (dead) it.remove()
        }
    }

    private fun explosion(x: Float, z: Float, radius: Float, dmg: Int, team: Int, src: Buddy?) {
        events.add(GameEvent(EventKind.EXPLOSION, x, z))
        for (b in buddies) if (b.alive && b.team != team) {
            val d = sqrt((b.x - x).sq() + (b.z - z).sq())
            // Damage falls linearly to 40% at the edge. Example: dmg 100, radius 3.2, d = 1.6
            // gives 100 · (1 - 0.3) = 70.
            if (d < radius) damage(b, (dmg * (1f - (d / radius) * 0.6f)).toInt(), src)
        }
        for (t in teams) if (t.index != team && !t.eliminated &&
            hq(t.index).dist(x, z) < 2f + radius
        ) damageHq(t, (dmg * 1.4f).toInt(), src)
    }

    fun damage(b: Buddy, amount: Int, src: Buddy?) {
        if (!b.alive) return
        b.hp -= amount
        b.hitFlash = 0.15f
        // With no source, lastAttacker becomes -1.
        b.brain.lastAttacker = src?.id ?: -1
        events.add(GameEvent(EventKind.HIT, b.x, b.z, amount))
        if (b.hp <= 0) {
            b.hp = 0; b.alive = false; b.firing = false
            // A dying carrier drops its crate in front, and the kill goes to the source's team
            // when there is one.
            if (b.carrying) dropCrate(b)
            src?.let { teams[it.team].kills++ }
            events.add(GameEvent(EventKind.DEATH, b.x, b.z, b.team))
        }
    }

    private fun damageHq(t: Team, amount: Int, src: Buddy?) {
        if (t.eliminated) return
        t.hqHp -= amount
        if (t.hqHp <= 0) {
            t.hqHp = 0
            val p = hq(t.index)
            events.add(GameEvent(EventKind.HQ_DESTROYED, p.x, p.z, t.index))
            // A destroyed HQ kills all its living buddies. The team is marked eliminated later, in
            // checkEnd.
            for (b in teamBuddies(t.index)) damage(b, 1000, src)
        }
    }

    private fun checkEnd() {
        // Elimination also empties the team's pad.
        for (t in teams) if (!t.eliminated && t.hqHp <= 0) {
            t.eliminated = true
            t.pad = 0
        }
        val alive = teams.filter { !it.eliminated }
        if (alive.size <= 1) {
            phase = Phase.OVER
            // With one team left it wins. If every team fell in the same tick, winner stays -1.
            winner = alive.firstOrNull()?.index ?: -1
            return
        }
        if (timeLeft <= 0f) {
            timeLeft = 0f
            phase = Phase.OVER
            // time out: the best score among surviving teams wins
            winner = alive.maxBy { score(it) }.index
        }
    }

    /**
     * Each living buddy counts hp + 50, plus a third of HQ hp and 20 per kill. Example: two
     * buddies at 100 hp, HQ 300 and one kill give 300 + 100 + 20 = 420.
     */
    fun score(t: Team): Int = teamBuddies(t.index).sumOf { it.hp + 50 } +
            t.hqHp / 3 + t.kills * 20

    /**
     * Collects events over several ticks between snapshots, and snapshot empties it.
     */
    private val pendingEvents = ArrayList<GameEvent>()

    /** Queues the current tick's events for the next [snapshot]. */
    fun collectEvents() { pendingEvents.addAll(events) }

    /** Snapshot for rendering. Includes events captured since the last snapshot. */
    fun snapshot(): Snapshot {
        val s = Snapshot(tick, timeLeft, phase == Phase.OVER, winner)
        for (t in teams) s.teams.add(
            TeamState(t.hqHp, t.pad, t.eliminated, t.active, t.command.ordinal, t.kills)
        )
        // A buddy carrying a crate is reported as not firing. It is reported as moving when its
        // squared speed exceeds 0.5.
        for (b in buddies) if (b.alive) s.buddies.add(
            BuddyState(
                b.id, b.team, b.x, b.z, b.facing, b.hp, b.weapon.ordinal, b.ammo,
                b.carrying, b.firing && !b.carrying, b.hitFlash > 0f,
                b.vx * b.vx + b.vz * b.vz > 0.5f
            )
        )
        for (c in crates) s.crates.add(CrateState(c.id, c.x, c.y, c.z))
        for (p in projectiles) s.projectiles.add(
            ProjState(p.id, p.kind.ordinal, p.x, p.y, p.z)
        )
        for (e in pendingEvents) s.events.add(EventState(e.kind.ordinal, e.x, e.z, e.param))
        pendingEvents.clear()
        return s
    }
}
