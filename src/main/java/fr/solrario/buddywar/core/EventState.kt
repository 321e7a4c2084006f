/*
 * A plain event row: kind as an Int code, position and parameter.
 */
package fr.solrario.buddywar.core

class EventState(val kind: Int, val x: Float, val z: Float, val param: Int)
