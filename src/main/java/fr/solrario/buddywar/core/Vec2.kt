/*
 * Mutable point on the x/z plane whose dist returns straight-line distance, e.g. from (0,0) to
 * (3,4) gives 5.
 */
package fr.solrario.buddywar.core

import kotlin.math.sqrt

data class Vec2(var x: Float, var z: Float) {
    fun dist(ox: Float, oz: Float): Float {
        val dx = ox - x; val dz = oz - z
        return sqrt(dx * dx + dz * dz)
    }
    fun dist(o: Vec2): Float = dist(o.x, o.z)
}
