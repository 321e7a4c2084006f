package fr.solrario.buddywar.core

/** Falling or grounded crate. */
class Crate(val id: Int, var x: Float, var z: Float) {
    /**
     * Starts high and counts down while falling; the crate is grounded once it reaches the floor.
     */
    var y = 14f            // falling height
}
