/*
 * Plain lobby member record, encoded field by field by RoomInfo.
 */
package fr.solrario.buddywar.core

class RoomPlayer(val id: Int, val name: String, val team: Int)
