package fr.solrario.buddywar.core

/** Brain difficulty: how good the enemy aim and reaction are. */
enum class Difficulty(val label: String, val aimError: Float, val reaction: Float, val fireRange: Float) {
    /**
     * Lower aimError and reaction mean sharper, quicker enemies; fireRange is in world units.
     */
    EASY("Facile", 0.30f, 0.90f, 8f),
    NORMAL("Normal", 0.15f, 0.50f, 10f),
    HARD("Difficile", 0.06f, 0.25f, 12f),
}
