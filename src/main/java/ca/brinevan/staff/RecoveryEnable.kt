/*
 * Prepares managed recovery on the session, then refreshes readiness, clears the shown key and
 * reports success. On failure it shows the exception message or a fallback.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun recoveryEnable(
    session: AndroidMatrixSession,
    readyState: MutableState<Boolean>,
    keyState: MutableState<String>,
    statusState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        session.prepareManagedRecovery()
        readyState.value = session.recoveryReady()
        keyState.value = ""
        statusState.value = "Company recovery is ready."
    } catch (e: Exception) {
        statusState.value = e.message ?: "Could not enable recovery. Please retry."
    } finally {
        // Runs after success or failure, so busyState is cleared either way.
        busyState.value = false
    }
}
