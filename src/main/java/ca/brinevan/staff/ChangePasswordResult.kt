/*
 * Serializable password-change result with sign-in timings; signInDelayMs defaults to 1,500.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordResult(
    val passwordChanged: Boolean,
    val signInAfterMs: Long,
    val signInDelayMs: Long = 1_500,
)
