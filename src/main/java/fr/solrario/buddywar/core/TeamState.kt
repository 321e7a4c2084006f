/*
 * Holds a read-only snapshot of a team's values, with command as an Int.
 */
package fr.solrario.buddywar.core

class TeamState(
    val hqHp: Int,
    val pad: Int,
    val eliminated: Boolean,
    val active: Int,
    val command: Int,
    val kills: Int
)
