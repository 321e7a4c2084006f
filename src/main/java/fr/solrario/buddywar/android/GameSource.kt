package fr.solrario.buddywar.android

import fr.solrario.buddywar.core.EventState
import fr.solrario.buddywar.core.GameMap
import fr.solrario.buddywar.core.Snapshot
import fr.solrario.buddywar.core.TeamInput

/** What the renderer draws: the local simulation (OfflineGame) or the server's (OnlineGame). */
interface GameSource {
    val map: GameMap
    val teamCount: Int
    /**
     * The index of the team the local player controls. Offline tests always see team 0.
     */
    val myTeam: Int
    /** Filled by the controls each frame; the source plays it for [myTeam]. */
    val input: TeamInput
    /**
     * When true, the pause menu does not freeze the match, and quitting also leaves the room.
     */
    val online: Boolean
    fun update(dt: Float)
    /** Null while no state has arrived yet. */
    fun view(): View?
    fun drainEvents(out: MutableList<EventState>)
    /** Winning team, -1 for none, or -2 while the match goes on. */
    fun winner(): Int
    fun close()
}

/** Two snapshots the renderer blends: [a] at alpha 0, [b] at alpha 1. */
class View(val a: Snapshot, val b: Snapshot, val alpha: Float)
