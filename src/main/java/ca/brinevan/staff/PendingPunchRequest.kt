/*
 * Serializable value holding only a requestId, with no store or punch type.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class PendingPunchRequest(val requestId: String)
