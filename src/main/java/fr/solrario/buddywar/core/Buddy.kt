package fr.solrario.buddywar.core

/** One buddy: position, movement, health, weapon state and its AI brain. */
class Buddy(
    val id: Int,
    val team: Int,
    var x: Float,
    var z: Float,
) {
    var vx = 0f
    var vz = 0f
    var facing = 0f
    /**
     * Starts at full health; the same cap the snapshot hp is read against.
     */
    var hp = BUDDY_MAX_HP
    var alive = true
    var weapon: Weapon = Weapon.FISTS
    var ammo = 0
    var carrying = false
    var cooldown = 0f
    var firing = false
    var hitFlash = 0f
    val brain = Brain()
}
