package fr.solrario.buddywar.core

/** What a buddy is doing right now. */
enum class Goal { IDLE, FETCH, DELIVER, OPEN, FIGHT, ATTACK_HQ, FOLLOW, STEAL }
