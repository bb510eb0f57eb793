/*
 * Handles one sync-service state update from a Matrix client and starts a background room refresh
 * when it makes sense. Updates for an old connection or another signed-in user are dropped before
 * they touch shared state. A RUNNING update with a badge updater registered launches
 * nativeMatrixChatRefreshRoomsQuietly in the given scope. That refresh shares the same room,
 * message and badge states.
 */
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

internal suspend fun nativeMatrixChatObserveSync(
    observingSync: AtomicBoolean,
    session: AndroidMatrixSession,
    connectedClient: Client,
    user: EmployeeDoc,
    state: SyncServiceState,
    scope: CoroutineScope,
    syncState: MutableState<SyncServiceState>,
    currentPeople: State<List<EmployeeDoc>>,
    rooms: MutableState<List<NativeRoom>>,
    expectedBadgeRooms: MutableState<UInt?>,
    roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    messages: MutableState<List<NativeMessage>>,
) {
    // An update is stale if observation was switched off, if the session now holds a different
    // client (checked by reference), or if the Firebase user differs from user.
    if (!observingSync.get() || session.client !== connectedClient || FirebaseAuth.getInstance().currentUser?.uid != user.uid) {
        return
    }
    syncState.value = state
    // The refresh is launched, not awaited, so this handler returns without waiting for it.
    if (state == SyncServiceState.RUNNING && MatrixReadNotifications.updateBadge != null) {
        scope.launch {
            nativeMatrixChatRefreshRoomsQuietly(
                session = session,
                user = user,
                currentPeople = currentPeople,
                rooms = rooms,
                syncState = syncState,
                expectedBadgeRooms = expectedBadgeRooms,
                roomState = roomState,
                messages = messages,
            )
        }
    }
}
