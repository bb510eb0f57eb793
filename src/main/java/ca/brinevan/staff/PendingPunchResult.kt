/*
 * Serializable pair telling whether a punch was recorded, plus its type string.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class PendingPunchResult(val recorded: Boolean, val type: String)
