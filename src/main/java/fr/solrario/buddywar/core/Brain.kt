/*
 * Per-buddy bot memory kept between ticks: goal, target and crate ids, the cached nav path, and
 * the re-plan, stuck and aim timers.
 */
package fr.solrario.buddywar.core

class Brain {
    var goal = Goal.IDLE
    var targetId = -1
    var crateId = -1
    var path: List<Vec2>? = null
    var pathIdx = 0
    var pathGoalX = -1f
    var pathGoalZ = -1f
    var think = 0f
    var stuckTimer = 0f
    var lastX = 0f
    var lastZ = 0f
    var targetSeen = 0f
    var aimOffset = 0f
    var lastAttacker = -1
}
