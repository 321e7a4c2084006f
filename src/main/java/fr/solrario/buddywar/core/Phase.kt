package fr.solrario.buddywar.core

/** Match phase. */
enum class Phase { PLAYING, OVER }
