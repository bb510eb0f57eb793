/*
 * Repeats managed recovery until it reports ready and publishes the outcome into Compose state. On
 * success it sets the ready flag, clears the failed flag and removes its own error message. On
 * each failed or throwing attempt it marks recovery as failed, shows a reconnect message and
 * waits, with a delay that doubles up to the cap: 5, 10, 20, 30, 30 seconds. The loop stops early
 * when the coroutine is cancelled or the signed-in Firebase user no longer matches the employee.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.maintainRecovery(
        user: EmployeeDoc,
        session: AndroidMatrixSession,
        recoveryReady: MutableState<Boolean>,
        recoveryFailed: MutableState<Boolean>,
        errorState: MutableState<String?>,
    ) {
        var delayMillis = 5_000L
        val errorMessage =
            "Chat is reconnecting automatically. Check your connection, or retry chat setup."
        while (true) {
            ensureActive()
            if (FirebaseAuth.getInstance().currentUser?.uid != user.uid) return
            try {
                session.prepareManagedRecovery()
                val ready = session.recoveryReady()
                ensureActive()
                // The user is checked again after the suspending calls, so a result for a user who
                // has since signed out never reaches the shared state.
                if (FirebaseAuth.getInstance().currentUser?.uid != user.uid) return
                if (ready) {
                    recoveryReady.value = true
                    recoveryFailed.value = false
                    if (errorState.value == errorMessage) errorState.value = null
                    return
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Treated like a not-ready result: report the failure and retry after the backoff.
            }
            ensureActive()
            if (FirebaseAuth.getInstance().currentUser?.uid != user.uid) return
            recoveryFailed.value = true
            // Only an empty error or this loop's own message is replaced, so errors set elsewhere
            // stay visible.
            if (errorState.value == null || errorState.value == errorMessage) {
                errorState.value = errorMessage
            }
            delay(delayMillis)
            // Exponential backoff capped at 30 seconds.
            delayMillis = minOf(delayMillis * 2, 30_000L)
        }
    }
