/*
 * Refreshes rooms on request, but only when the connection is not busy connecting and has not
 * failed. Errors from refreshRooms are swallowed, so callers never see them. Cancellation still
 * propagates.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline

internal suspend fun nativeMatrixChatRefreshRooms(
    connecting: MutableState<Boolean>,
    connectionFailed: MutableState<Boolean>,
    session: AndroidMatrixSession,
    user: EmployeeDoc,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    syncState: MutableState<SyncServiceState>,
    expectedBadgeRooms: MutableState<UInt?>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
) {
    // Both flags are read once at entry. A change made while refreshRooms is running does not stop
    // it.
    if (connecting.value || connectionFailed.value) {
        return
    }
    try {
        refreshRooms(session, user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Refresh errors are ignored.
    }
}
