package fr.solrario.buddywar.core

/** Snapshot row for a crate; y is its height above the ground. */
class CrateState(val id: Int, val x: Float, val y: Float, val z: Float)
