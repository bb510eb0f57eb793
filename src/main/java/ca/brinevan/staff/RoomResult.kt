/*
 * Serializable value holding just one room id string, with no other fields.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class RoomResult(val roomId: String)
