package fr.solrario.buddywar.core

/**
 * Every team starts with HQ_MAX_HP hit points and no active unit (-1).
 */
class Team(val index: Int, val corner: Int) {
    var hqHp: Int = HQ_MAX_HP
    var active: Int = -1
    var command: Command = Command.FOLLOW
    val input = TeamInput()
    var eliminated: Boolean = false
    var respawn: Float = 0f
    var pad: Int = 0
    var human: Boolean = false
    var kills: Int = 0
    var seenAction = 0
    var seenSwitch = 0
    var seenCommand = 0
}
