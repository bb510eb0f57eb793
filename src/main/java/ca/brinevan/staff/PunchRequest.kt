/*
 * Serializable punch payload carrying a store, a punch type, a position fix and that fix's
 * accuracy and age.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class PunchRequest(
  val storeId: String,
  val type: String,
  val position: Position,
  val accuracyMeters: Double,
  val requestId: String,
  val positionAgeMs: Long,
  val replaceOpenEventId: String = ""
)
