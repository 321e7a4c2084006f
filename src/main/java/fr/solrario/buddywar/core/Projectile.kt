/*
 * Mutable state of one in-flight shot, moved each tick by Sim.
 */
package fr.solrario.buddywar.core

class Projectile(val id: Int, val kind: ProjKind, val team: Int, val owner: Int, var x: Float, var y: Float, var z: Float, var vx: Float, var vy: Float, var vz: Float, val damage: Int, var ttl: Float)
