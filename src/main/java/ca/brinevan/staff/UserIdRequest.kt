/*
 * Wraps one uid string in a kotlinx-serializable data class for encoding and decoding.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class UserIdRequest(val uid: String)
