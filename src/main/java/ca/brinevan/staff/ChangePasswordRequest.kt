/*
 * Request body for a password change, keyed by a request id.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val newPassword: String,
    val requestId: String,
    val currentMatrixAccessToken: String? = null,
    val currentMatrixPushKey: String? = null,
)
