package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline

/**
 * Reloads the room list from the client: names from currentPeople, unread counts, the badge (once
 * expectedBadgeRooms rooms are loaded) and the selected room's entry.
 */
internal suspend fun refreshRooms(
    session: AndroidMatrixSession,
    user: EmployeeDoc,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    syncState: MutableState<SyncServiceState>,
    expectedBadgeRooms: State<UInt?>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
): Unit = TODO("#8")

/** Selects room (null: back to the list); another room starts with no messages. */
internal fun selectRoom(
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
    room: NativeRoom?,
) {
    val current = roomState.value
    val next = current.select(room?.id, room)
    if (next.generation != current.generation) messages.value = emptyList()
    roomState.value = next
}

/**
 * Applies a sync state update from connectedClient while it is still this user's session, and
 * refreshes the rooms in the background while sync runs and a badge updater is set.
 */
internal fun handleSyncState(
    observingSync: AtomicBoolean,
    session: AndroidMatrixSession,
    connectedClient: Client,
    user: EmployeeDoc,
    state: SyncServiceState,
    scope: CoroutineScope,
    syncState: MutableState<SyncServiceState>,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    expectedBadgeRooms: State<UInt?>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
) {
    if (!observingSync.get() || session.client !== connectedClient ||
        FirebaseAuth.getInstance().currentUser?.uid != user.uid
    ) return
    syncState.value = state
    if (state == SyncServiceState.RUNNING && MatrixReadNotifications.updateBadge != null) {
        scope.launch {
            // Refresh errors are ignored; the next update tries again.
            runCatching { refreshRooms(session, user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages) }
        }
    }
}

/**
 * Whether the list should scroll to a new tail: always on the first rows and for the user's own
 * message being sent, otherwise only when already near the bottom. An unchanged tail never scrolls.
 */
internal fun shouldFollowChatTail(
    previousTailId: String?,
    tailId: String?,
    initialPositioned: Boolean,
    nearBottom: Boolean,
    tailIsOwnPending: Boolean,
): Boolean {
    if (tailId == null || tailId == previousTailId) return false
    return !initialPositioned || tailIsOwnPending || nearBottom
}
