/*
 * An event record whose param defaults to 0 when none is given.
 */
package fr.solrario.buddywar.core

class GameEvent(val kind: EventKind, val x: Float, val z: Float, val param: Int = 0)
