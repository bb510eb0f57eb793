/*
 * Pairs a room id with its RoomDoc, as openDirectRoom builds one.
 */
package ca.brinevan.staff

data class Room(val id: String, val doc: RoomDoc)
