package fr.solrario.buddywar.core

/** Events emitted during a tick (shots, deaths, explosions...). */
enum class EventKind { SHOT, EXPLOSION, HIT, DEATH, PICKUP, PAD_DROP, PAD_OPEN, NEW_BUDDY, HQ_DESTROYED, PUNCH, CRATE_LANDED }
