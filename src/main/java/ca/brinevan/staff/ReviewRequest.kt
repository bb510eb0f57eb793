/*
 * Carries id, decision and reason to the reviewCorrection callable.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
internal data class ReviewRequest(
    val id: String,
    val decision: String,
    val reason: String
)
