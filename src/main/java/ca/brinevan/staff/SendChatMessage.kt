/*
 * Sends a markdown message on a room timeline after checking three things: chat recovery is ready,
 * the session still owns the timeline binding, and in a direct chat the colleague has joined.
 * Failures write to error and leave the draft alone. Cancellation propagates to the caller, and
 * sending is cleared on every path.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.messageEventContentFromMarkdown

internal suspend fun CoroutineScope.sendChatMessage(session: AndroidMatrixSession, target: ChatTimelineBinding<Timeline, Client>, sendRoom: String, sendTimeline: Timeline, body: String, recoveryReady: MutableState<Boolean>, currentPeople: State<List<EmployeeDoc>>, user: EmployeeDoc, error: MutableState<String>, drafts: MutableState<ChatDrafts>, sending: MutableState<Boolean>) = try {
    if (!recoveryReady.value || !session.recoveryReady()) throw IllegalStateException("Finish chat recovery setup first.")
    ensureActive()
    // Ownership is checked again after each ensureActive, so a binding that was replaced while
    // suspended is never used.
    check(owned(session, target))
    val room = requireNotNull(target.client.getRoom(sendRoom))
    val info = room.roomInfo()
    // A direct chat is only sent once the colleague has joined the room.
    if (isDirectConversation(session, currentPeople, user, info) && info.joinedMembersCount < 2u) {
        error.value = "Waiting for your colleague to join. Your draft has been kept."
    } else {
        ensureActive()
        check(owned(session, target))
        val content = messageEventContentFromMarkdown(body.trim())
        sendTimeline.send(content)
        // Drafts are updated on the main dispatcher, and only after send returns without throwing.
        withContext(Dispatchers.Main.immediate) { drafts.updateDraftsAfterSend(sendRoom, body) }
    }
} catch (cancelled: CancellationException) {
    throw cancelled
} catch (e: Exception) {
    error.value = "Could not queue the message. Your draft has been kept."
} finally {
    // This runs even when the send is cancelled, so the sending flag cannot stay stuck.
    sending.value = false
}
