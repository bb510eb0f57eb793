/*
 * Tries to restore recovery from the key the user typed and reports the outcome through shared
 * Compose states. On success it records whether recovery is ready and clears the typed key.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun matrixRecoveryRestore(
    session: AndroidMatrixSession,
    input: MutableState<String>,
    ready: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        session.restoreManagedRecovery(input.value)
        ready.value = session.recoveryReady()
        input.value = ""
        status.value = "Recovery completed. Your history is ready."
    } catch (error: Exception) {
        status.value = "Recovery failed. Check your key and connection, then retry."
    } finally {
        // Runs on success and on failure, so the busy flag is always reset and the restore can be
        // retried.
        busy.value = false
    }
}
