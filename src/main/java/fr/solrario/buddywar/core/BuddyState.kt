package fr.solrario.buddywar.core

/** Snapshot row for a buddy. */
class BuddyState(
    val id: Int, val team: Int,
    val x: Float, val z: Float,
    val facing: Float, val hp: Int,
    val weapon: Int,
    val ammo: Int,
    val carrying: Boolean, val firing: Boolean, val hit: Boolean, val moving: Boolean,
)
