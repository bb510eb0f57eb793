/*
 * Serializable payload carrying a homeserver URL, a localpart and a JWT string.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class MatrixLoginGrant(
    val homeserverUrl: String,
    val localpart: String,
    val jwt: String,
)
