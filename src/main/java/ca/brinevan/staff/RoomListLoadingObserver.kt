/*
 * Reacts to room-list loading-state changes by recording the room count from a Loaded state and
 * then refreshing the rooms. Each callback launches a coroutine that first checks observingSync,
 * and also checks that the session still uses the client this observer was built for. Callbacks
 * from a stopped observation or a replaced client therefore change nothing. Unlike the entries
 * observer, this path ignores refresh errors and does not report them.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.RoomListLoadingState
import org.matrix.rustcomponents.sdk.RoomListLoadingStateListener
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline

internal class RoomListLoadingObserver(
    private val scope: CoroutineScope,
    private val observingSync: AtomicBoolean,
    private val session: AndroidMatrixSession,
    private val connectedClient: Client,
    private val expectedBadgeRooms: MutableState<UInt?>,
    private val user: EmployeeDoc,
    private val currentPeople: State<List<EmployeeDoc>>,
    private val rooms: MutableState<List<NativeRoom>>,
    private val syncState: MutableState<SyncServiceState>,
    private val roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    private val messages: MutableState<List<NativeMessage>>,
) : RoomListLoadingStateListener {
    override fun onUpdate(state: RoomListLoadingState) {
        scope.launch {
            applyLoadingState(
                observingSync,
                session,
                connectedClient,
                state,
                expectedBadgeRooms,
                user,
                currentPeople,
                rooms,
                syncState,
                roomState,
                messages,
            )
        }
    }
}

private suspend fun applyLoadingState(
    observingSync: AtomicBoolean,
    session: AndroidMatrixSession,
    connectedClient: Client,
    state: RoomListLoadingState,
    expectedBadgeRooms: MutableState<UInt?>,
    user: EmployeeDoc,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    syncState: MutableState<SyncServiceState>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
) {
    // Both guards run inside the launched coroutine, so a stop or client swap that happens between
    // the callback and the coroutine starting still causes an early return.
    if (!observingSync.get() || session.client != connectedClient) {
        return
    }
    // For example, Loaded with maximumNumberOfRooms 12 stores 12, while any other state fails the
    // safe cast and stores null. The value is written before refreshRooms, which receives
    // expectedBadgeRooms, so the refresh sees the new count.
    expectedBadgeRooms.value = (state as? RoomListLoadingState.Loaded)?.maximumNumberOfRooms
    try {
        refreshRooms(
            session,
            user,
            currentPeople,
            rooms,
            syncState,
            expectedBadgeRooms,
            roomState,
            messages,
        )
    } catch (_: Exception) {
        // Refresh failures are ignored while the room list is loading.
    }
}
