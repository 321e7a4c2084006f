/*
 * Runs the match locally: update feeds the human's TeamInput into team 0 before each fixed Sim
 * step, and keeps the two latest snapshots so view can blend them. Events from every step gather
 * in pending until drainEvents hands them over.
 */
package fr.solrario.buddywar.android

import fr.solrario.buddywar.core.DT
import fr.solrario.buddywar.core.Difficulty
import fr.solrario.buddywar.core.EventState
import fr.solrario.buddywar.core.GameMap
import fr.solrario.buddywar.core.Sim
import fr.solrario.buddywar.core.Snapshot
import fr.solrario.buddywar.core.TeamInput

/** Hors ligne : simulation locale à pas fixe de 1/30 s, l'équipe 0 est jouée par l'humain. */
class OfflineGame(teams: Int, difficulty: Difficulty) : GameSource {
    private val sim = Sim(System.nanoTime(), teams, difficulty)
    private var acc = 0f
    private var prev: Snapshot
    private var cur: Snapshot
    private val pending = ArrayList<EventState>()

    init {
        sim.teams[0].human = true     // Equipe 0 contrôlé par l'humain
        prev = sim.snapshot(); cur = prev
    }

    override val map: GameMap get() = sim.map
    override val teamCount: Int = teams
    override val myTeam = 0
    override val input = TeamInput()
    override val online = false

    override fun update(dt: Float) {
        // Frame time is capped at 0.25 s, so after a long pause only a bounded number of steps run
        // to catch up.
        acc += dt.coerceAtMost(0.25f)
        while (acc >= DT) {
            sim.teams[0].input.copyFrom(input)
            acc -= DT
            sim.step()
            sim.collectEvents()
            prev = cur; cur = sim.snapshot(); pending.addAll(cur.events)
        }
    }

    /**
     * alpha is the leftover fraction of a step. For example, acc = DT/2 draws halfway between prev
     * and cur.
     */
    override fun view(): View = View(prev, cur, alpha = acc / DT)
    override fun drainEvents(out: MutableList<EventState>) { out.addAll(pending); pending.clear() }
    /**
     * The method returns -2 while the current snapshot is not over.
     */
    override fun winner(): Int = if (cur.over) cur.winner else -2

    override fun close() {}
}
