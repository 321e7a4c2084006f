/*
 * The four axis-aligned (dx, dz) grid steps that GameMap.connected walks during its flood fill.
 */
package fr.solrario.buddywar.core

val DIRS4 = arrayOf(Pair(1, 0), Pair(-1, 0), Pair(0, 1), Pair(0, -1))
