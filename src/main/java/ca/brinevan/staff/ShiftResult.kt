/*
 * Serializable reply that carries only the identifier of a shift.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class ShiftResult(val shiftId: String)
