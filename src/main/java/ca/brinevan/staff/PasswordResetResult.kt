/*
 * Serializable reset result carrying one required initialPassword string.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordResetResult(val initialPassword: String)
