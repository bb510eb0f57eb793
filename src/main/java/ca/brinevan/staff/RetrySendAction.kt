/*
 * Retries sending a failed chat message in the background. The retry runs only if the same
 * signed-in user and the same Matrix client that the rendered room belonged to are still active.
 * invoke resolves the room binding synchronously, then launches a coroutine that checks recovery
 * readiness and identity, retries the event, and re-enables the room's send queue. Failures other
 * than cancellation show a saved-message error, but only while that user and client remain.
 * resendAction builds the action and invokes it at once.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SendTarget
import org.matrix.rustcomponents.sdk.Timeline

private class RetrySendAction(
    private val session: AndroidMatrixSession,
    private val renderedGeneration: Long,
    private val scope: CoroutineScope,
    private val roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    private val user: EmployeeDoc,
    private val message: NativeMessage,
    private val recoveryReadyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val state = roomState.value
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid
        // Returns without launching anything when the session has no client or bindingFor gives
        // null for this uid, client and renderedGeneration.
        val binding = state.bindingFor(
            currentUid,
            session.client ?: return,
            renderedGeneration,
        ) ?: return
        val client = binding.client
        scope.launch {
            try {
                // A failed check throws IllegalStateException, which the generic catch turns into
                // the error message.
                check(recoveryReadyState.value)
                check(session.recoveryReady())
                coroutineContext.ensureActive()
                // Runs after the suspending readiness check: the signed-in uid must still match
                // the captured user, and the session must hold the identical client object.
                check(
                    FirebaseAuth.getInstance().currentUser?.uid == user.uid &&
                        session.client === client
                )
                val room = requireNotNull(client.getRoom(binding.roomId))
                binding.timeline.retrySend(message.event, SendTarget.Event)
                coroutineContext.ensureActive()
                // Repeated after retrySend so the send queue is re-enabled only for the same user
                // and client.
                check(
                    FirebaseAuth.getInstance().currentUser?.uid == user.uid &&
                        session.client === client
                )
                room.enableSendQueue(true)
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope ends the coroutine without showing a retry
                // error.
                throw error
            } catch (_: Exception) {
                // Only report the failure if the same user and session are still active.
                if (FirebaseAuth.getInstance().currentUser?.uid == user.uid &&
                    session.client === client
                ) {
                    errorState.value = "Retry failed. Your message is still saved."
                }
            }
        }
    }
}

/** Retries a failed send from the render of renderedGeneration, for the same user and client only. */
internal fun resendAction(
    session: AndroidMatrixSession,
    renderedGeneration: Long,
    scope: CoroutineScope,
    roomState: MutableState<NativeRoomState>,
    user: EmployeeDoc,
    message: NativeMessage,
    recoveryReady: MutableState<Boolean>,
    error: MutableState<String>,
) = RetrySendAction(session, renderedGeneration, scope, roomState, user, message, recoveryReady, error)()
