/*
 * Holds one team's movement, aim, fire and counter inputs as volatile fields; copyFrom reads the
 * eight fields one at a time, so a copy is not one atomic snapshot.
 */
package fr.solrario.buddywar.core

class TeamInput {
    @Volatile var moveX = 0f
    @Volatile var moveZ = 0f
    @Volatile var aimX = 0f
    @Volatile var aimZ = 0f
    @Volatile var fire = false
    @Volatile var action = 0
    @Volatile var switch = 0
    @Volatile var command = 0

    fun copyFrom(o: TeamInput) {
        moveX = o.moveX; moveZ = o.moveZ; aimX = o.aimX; aimZ = o.aimZ
        fire = o.fire; action = o.action; switch = o.switch; command = o.command
    }
}
