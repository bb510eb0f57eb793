/*
 * Serializable payload with one required Base64-encoded avatar string that has no default.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class AvatarRequest(
    val avatarBase64: String
)
