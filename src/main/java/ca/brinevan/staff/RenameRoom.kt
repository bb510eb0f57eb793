/*
 * Renames a room through the session's client and then reloads the room list so the new name
 * appears. renameGroup is cleared only after both steps succeed. Any other failure sets a
 * permission error message instead, and renaming is reset on every exit.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline

internal suspend fun renameRoom(session: AndroidMatrixSession, roomId: String, title: String, user: EmployeeDoc, currentPeople: State<List<EmployeeDoc>>, rooms: MutableState<List<NativeRoom>>, syncState: MutableState<SyncServiceState>, expectedBadgeRooms: MutableState<UInt?>, roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>, messages: MutableState<List<NativeMessage>>, renameGroup: MutableState<Boolean>, renameError: MutableState<String>, renaming: MutableState<Boolean>) = try {
    // A missing client or unknown room id fails here and is reported with the same permission
    // message.
    val room = requireNotNull(session.client?.getRoom(roomId))
    room.setName(title)
    refreshRooms(session, user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages)
    renameGroup.value = false
} catch (cancelled: CancellationException) {
    // Cancellation is rethrown so the calling coroutine stops instead of showing a rename error.
    throw cancelled
} catch (e: Exception) {
    renameError.value = "Group name could not change. Only members with permission can rename this group."
} finally {
    renaming.value = false
}
