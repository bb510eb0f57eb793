/*
 * Turns each room-list entries callback from the Matrix Rust SDK into a coroutine that rebuilds
 * the shared Compose room state. The callback never applies the diff it receives. It calls
 * refreshRooms with the same set of states every time, and any exception is turned into a message
 * in error. Each update launches its own coroutine, and nothing here serializes those launches, so
 * quick successive updates can start overlapping refreshes.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.RoomListEntriesListener
import org.matrix.rustcomponents.sdk.RoomListEntriesUpdate
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline

internal class RoomListEntriesObserver(
    private val scope: CoroutineScope,
    private val session: AndroidMatrixSession,
    private val user: EmployeeDoc,
    private val currentPeople: State<List<EmployeeDoc>>,
    private val rooms: MutableState<List<NativeRoom>>,
    private val syncState: MutableState<SyncServiceState>,
    private val expectedBadgeRooms: MutableState<UInt?>,
    private val roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    private val messages: MutableState<List<NativeMessage>>,
    private val error: MutableState<String?>,
) : RoomListEntriesListener {
    /**
     * roomEntriesUpdate is never read, so a batch of any size, even an empty one, causes exactly
     * one full refresh.
     */
    override fun onUpdate(roomEntriesUpdate: List<RoomListEntriesUpdate>) {
        scope.launch {
            refreshRoomsOrReportError(
                session,
                user,
                currentPeople,
                rooms,
                syncState,
                expectedBadgeRooms,
                roomState,
                messages,
                error,
            )
        }
    }
}

/**
 * Catches every Exception from refreshRooms and sets a fixed message. Error is never cleared here,
 * so an earlier failure's message stays after a later refresh succeeds.
 */
private suspend fun refreshRoomsOrReportError(
    session: AndroidMatrixSession,
    user: EmployeeDoc,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    syncState: MutableState<SyncServiceState>,
    expectedBadgeRooms: MutableState<UInt?>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
    error: MutableState<String?>,
) {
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
        error.value = "Conversations could not refresh."
    }
}
