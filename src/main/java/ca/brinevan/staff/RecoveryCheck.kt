/*
 * Reloads the pending recovery key and readiness from the session. On failure it shows a retry
 * message, and it always clears busyState.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun recoveryCheck(
    session: AndroidMatrixSession,
    keyState: MutableState<String>,
    readyState: MutableState<Boolean>,
    statusState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        keyState.value = session.pendingRecoveryKey()
        // If the key fetch throws, this line is skipped and readyState keeps its old value.
        readyState.value = session.recoveryReady()
    } catch (e: Exception) {
        statusState.value = "Could not check recovery. Check your connection and retry."
    } finally {
        busyState.value = false
    }
}
