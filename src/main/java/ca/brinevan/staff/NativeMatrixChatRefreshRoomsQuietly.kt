/*
 * Runs refreshRooms for the sync observer without checking any connection flags. Any exception is
 * discarded, so a refresh launched from a sync update never fails its coroutine.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline

internal suspend fun nativeMatrixChatRefreshRoomsQuietly(
    session: AndroidMatrixSession,
    user: EmployeeDoc,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    syncState: MutableState<SyncServiceState>,
    expectedBadgeRooms: MutableState<UInt?>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
) {
    try {
        refreshRooms(session, user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages)
    } catch (error: Exception) {
        // Refresh errors are ignored.
    }
}
