package fr.solrario.buddywar.core

import kotlin.math.abs

fun Float.sq() = this * this

fun angleDiff(a: Float, b: Float): Float {
    // Wraps to (-pi, pi] before taking the size, so 350 and 10 degrees are 20 degrees apart.
    var d = (b - a) % (Math.PI.toFloat() * 2f)
    if (d > Math.PI.toFloat()) d -= Math.PI.toFloat() * 2f
    if (d < -Math.PI.toFloat()) d += Math.PI.toFloat() * 2f
    return abs(d)
}
