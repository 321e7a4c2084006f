package fr.solrario.buddywar.core

/** Orders a player can give to their buddies. */
enum class Command(val label: String) {
    /**
     * Label is the on-screen text shown for the order.
     */
    FOLLOW("Suivez-moi"),
    GATHER("Caisses"),
    ATTACK("Attaque"),
}
