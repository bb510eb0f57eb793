/*
 * Serializable punch outcome holding an event id, a duplicate flag and a status.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class PunchResult(
  val eventId: String,
  val duplicate: Boolean,
  val status: String
)
