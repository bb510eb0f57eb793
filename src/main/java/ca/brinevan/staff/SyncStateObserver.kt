/*
 * Forwards each sync service state change to nativeMatrixChatObserveSync, starting on the main
 * dispatcher. The observer passes its own scope along, so any work started from a sync state
 * change lives within that scope's lifetime. The same observingSync flag and connected client are
 * carried through, which lets the handler tell whether this observer still belongs to the active
 * session.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.SyncServiceStateObserver
import org.matrix.rustcomponents.sdk.Timeline

/**
 * Bridges sync service state changes into nativeMatrixChatObserveSync, carrying the shared Compose state it
 * may update.
 */
internal class SyncStateObserver(
    private val scope: CoroutineScope,
    private val observingSync: AtomicBoolean,
    private val session: AndroidMatrixSession,
    private val connectedClient: Client,
    private val user: EmployeeDoc,
    private val syncState: MutableState<SyncServiceState>,
    private val currentPeople: State<List<EmployeeDoc>>,
    private val rooms: MutableState<List<NativeRoom>>,
    private val expectedBadgeRooms: MutableState<UInt?>,
    private val roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>,
    private val messages: MutableState<List<NativeMessage>>,
) : SyncServiceStateObserver {
    /**
     * Each update gets its own coroutine carrying that exact state value, with no filtering or
     * deduplication before the handler. Main.immediate skips re-dispatch when the callback already
     * runs on the main thread.
     */
    override fun onUpdate(state: SyncServiceState) {
        scope.launch(Dispatchers.Main.immediate) {
            nativeMatrixChatObserveSync(
                observingSync,
                session,
                connectedClient,
                user,
                state,
                scope,
                syncState,
                currentPeople,
                rooms,
                expectedBadgeRooms,
                roomState,
                messages,
            )
        }
    }
}
