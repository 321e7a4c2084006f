package fr.solrario.buddywar.core

/**
 * Snapshot row for a projectile: kind holds the ProjKind ordinal.
 */
class ProjState(val id: Int, val kind: Int, val x: Float, val y: Float, val z: Float)
