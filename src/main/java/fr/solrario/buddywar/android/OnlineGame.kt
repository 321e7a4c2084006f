/*
 * Plays a match that the server drives. update moves the snapshots that Net's socket thread queued
 * into a local list, collects their events, and sends the encoded input once DT of time has built
 * up. view then picks the two snapshots around the current time minus 110 ms and blends them. The
 * map is rebuilt locally from the seed.
 */
package fr.solrario.buddywar.android

import fr.solrario.buddywar.core.DT
import fr.solrario.buddywar.core.EventState
import fr.solrario.buddywar.core.GameMap
import fr.solrario.buddywar.core.Msg
import fr.solrario.buddywar.core.Snapshot
import fr.solrario.buddywar.core.TeamInput
import java.nio.ByteBuffer

/** En ligne : envoie l'entrée à 30 Hz ; interpole entre les snapshots avec 110 ms de retard. */
class OnlineGame(seed: Long, teams: Int, myTeam: Int) : GameSource {
    override val map = GameMap(seed)
    override val teamCount = teams
    override val myTeam = myTeam
    override val input = TeamInput()
    override val online = true

    private val buffer = ArrayList<Pair<Long, Snapshot>>()   // (received ms, snapshot)
    private var sendTimer = 0f
    private val delayMs = 110L
    private val out = ByteBuffer.allocate(32)
    private val pending = ArrayList<EventState>()

    override fun update(dt: Float) {
        // collect all received snapshots
        while (true) {
            val s = Net.snapshots.poll() ?: break
            // Events are taken when a snapshot arrives, so drainEvents sees them even if the
            // snapshot is later dropped from buffer.
            buffer.add(s); pending.addAll(s.second.events)
        }
        // garde au plus 30 snapshots, supprime les plus vieux
        while (buffer.size > 30) buffer.removeAt(0)

        // Envoi l'entrée à 30Hz
        sendTimer += dt
        if (sendTimer >= DT) {
            // Resetting to zero discards any time beyond DT instead of carrying it over.
            sendTimer = 0f
            // out is reused: clear empties it before encoding, and flip exposes only the bytes
            // just written. The encoded input must fit in 32 bytes.
            out.clear(); Msg.encodeInput(out, input); out.flip()
            val a = ByteArray(out.remaining()); out.get(a)
            Net.send(a)
        }
    }

    override fun view(): View? {
        if (buffer.isEmpty()) return null
        // This uses the same millisecond clock that Net stamps on snapshots when they arrive.
        val renderAt = System.nanoTime() / 1_000_000 - delayMs
        // interpoler entre les derniers snapshots
        for (i in buffer.indices.reversed()) {
            // Scanning from the newest, the first snapshot received at or before renderAt is the
            // older one of the pair.
            if (buffer[i].first <= renderAt) {
                // If even the newest snapshot is older than renderAt, it is held as is, with no
                // extrapolation.
                if (i == buffer.size - 1) return View(buffer[i].second, buffer[i].second, 0f)
                val (t1, s1) = buffer[i]; val (t2, s2) = buffer[i + 1]
                // For example, t1=1000, t2=1033 and renderAt=1016 give a≈0.48. coerceAtLeast(1)
                // avoids dividing by zero when both arrived in the same millisecond.
                val a = ((renderAt - t1).toFloat() / (t2 - t1).coerceAtLeast(1)).coerceIn(0f, 1f)
                return View(s1, s2, a)
            }
        }
        // Every snapshot is newer than renderAt, so the oldest one is shown.
        return View(buffer[0].second, buffer[0].second, 0f)
    }

    override fun drainEvents(out: MutableList<EventState>) { out.addAll(pending); pending.clear() }
    /**
     * The winner from the server's MATCH_END comes first. Otherwise the latest snapshot's winner
     * is used if it is over, and -2 if not.
     */
    override fun winner(): Int = Net.matchWinner ?: buffer.lastOrNull()?.second?.let { if (it.over) it.winner else -2 } ?: -2

    override fun close() {}
}
