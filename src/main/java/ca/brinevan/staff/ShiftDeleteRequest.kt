/*
 * Serializable request data pairing a shift identifier with an integer expected version.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class ShiftDeleteRequest(val shiftId: String, val expectedVersion: Int)
