package fr.solrario.buddywar.core

/** Projectile kinds. */
enum class ProjKind { NONE, BULLET, GRENADE, ROCKET }
