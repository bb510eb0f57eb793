/*
 * Opens one Matrix room for the current chat selection: it looks up the room, joins it if invited,
 * subscribes to it through sliding sync and binds its timeline into the shared room state on the
 * main thread. A listener then writes timeline rows into the messages state and may bump the
 * scroll request, but drops any update once the selection generation, room, client or signed-in
 * user has changed. After installing the listener it loads older events once and suspends until
 * cancelled.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.Timeline

internal class NativeRoomTimelineSync(
    private val client: Client,
    private val room: NativeRoom,
    private val session: AndroidMatrixSession,
    private val user: EmployeeDoc,
    private val selection: ChatRoomState<NativeRoom, Timeline, Client>,
    private val roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<NativeMessage>>,
    private val initialPositioned: MutableState<Boolean>,
    private val nearBottom: MutableState<Boolean>,
    private val scrollRequest: MutableState<Int>,
    private val more: MutableState<Boolean>,
) {
    /**
     * Stays null until the listener is installed; other code can read it but not set it.
     */
    var listenerHandle: TaskHandle? = null
        private set

    /** Binds the room's timeline to the selection, listens for updates and paginates backward. */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Returns without binding when the client has no room with this id.
        val sdkRoom = client.getRoom(room.id) ?: return
        if (room.invited) sdkRoom.join()
        // Throws if the session has no sync service yet.
        val sync = session.sync!!
        // Ask the sliding-sync room list to subscribe to this room.
        sync.roomListService().setRoomSubscriptions(listOf(room.id))
        val timeline = sdkRoom.timeline()
        // Stops here if the caller's scope was cancelled during the suspending calls above, before
        // any state is touched.
        coroutineScope.ensureActive()
        withContext(Dispatchers.Main.immediate) {
            // Skips the bind if the session's client was replaced or another Firebase user is
            // signed in.
            if (session.client !== client || FirebaseAuth.getInstance().currentUser?.uid != user.uid) return@withContext
            roomState.value =
                roomState.value.bind(selection.generation, room.id, client, timeline)
        }
        // Apply timeline rows on the main thread while the same room and user are still selected.
        val timelineListener =
            AndroidTimelineListener { rows ->
                scope.launch(Dispatchers.Main.immediate) {
                    // The generation check discards rows from an earlier selection, even of the
                    // same room.
                    if (roomState.value.generation != selection.generation ||
                        roomState.value.roomId != room.id ||
                        session.client !== client ||
                        FirebaseAuth.getInstance().currentUser?.uid != user.uid
                    ) {
                        return@launch
                    }
                    val nextLast = rows.lastOrNull()
                    val previousLast = messages.value.lastOrNull()
                    // Computed before messages is replaced, because it compares the old tail id
                    // with the new one.
                    val follow =
                        shouldFollowChatTail(
                            previousTailId = previousLast?.id,
                            tailId = nextLast?.id,
                            initialPositioned = initialPositioned.value,
                            nearBottom = nearBottom.value,
                            tailIsOwnPending = nextLast?.own == true && nextLast.pending,
                        )
                    messages.value = rows
                    if (nextLast != null) initialPositioned.value = true
                    // Incrementing makes each follow a distinct request, for example 3 becomes 4.
                    if (follow) scrollRequest.value += 1
                }
            }
        // Install the timeline listener and keep its handle.
        listenerHandle = timeline.addListener(timelineListener)
        // The result is true once the timeline start is reached, so more stays true while older
        // events remain.
        val reachedStart = timeline.paginateBackwards(50u)
        more.value = !reachedStart
        // Keeps the listener alive until the caller cancels this coroutine.
        awaitCancellation()
    }
}
