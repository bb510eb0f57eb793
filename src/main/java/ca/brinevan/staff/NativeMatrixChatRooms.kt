package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineItemContent

/** The colleague among [people] whose chat account is [userId]. */
internal fun colleagueByMatrixId(people: List<EmployeeDoc>, userId: String) =
    people.firstOrNull { userId.startsWith("@staff_" + matrixHash(it.uid) + ":") }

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
) {
    val client = session.client ?: return
    val revision = MatrixReadNotifications.badgeRevision?.invoke()
    // The latest events of rooms read to the end, which the badge no longer counts.
    val read = mutableSetOf<String>()
    val loaded = client.rooms().map { room ->
        val info = room.roomInfo()
        val direct = isDirectConversation(session, currentPeople, user, info)
        val others = info.heroes.mapNotNull { colleagueByMatrixId(currentPeople.value, it.userId) }.filter { it.uid != user.uid }
        val latest = room.latestEvent()
        val latestId = (latest?.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
        if (latestId != null && info.numUnreadMessages == 0uL) read += latestId
        val body = ((latest?.content as? TimelineItemContent.MsgLike)?.content?.kind as? MsgLikeKind.Message)?.content?.body.orEmpty()
        NativeRoom(
            info.id,
            info.rawName?.takeIf(String::isNotBlank) ?: others.joinToString(", ") { it.displayName }.ifEmpty { info.displayName.orEmpty() },
            info.membership == Membership.INVITED,
            info.numUnreadMessages,
            direct,
            if (latest == null || latest.isOwn || direct) body else (colleagueByMatrixId(currentPeople.value, latest.sender)?.displayName ?: "Colleague") + ": " + body,
            latest?.timestamp ?: 0L,
            if (direct) others.firstOrNull()?.avatarBase64.orEmpty() else "",
        )
    }.sortedByDescending { it.timestamp }
    withContext(Dispatchers.Main.immediate) {
        if (session.client !== client) return@withContext
        rooms.value = loaded
        val selected = roomState.value.roomId
        if (selected != null) loaded.firstOrNull { it.id == selected }?.let { selectRoom(roomState, messages, it) }
        // The badge counts a complete list only, and only if no push or read changed it meanwhile.
        val expected = expectedBadgeRooms.value ?: return@withContext
        if (syncState.value == SyncServiceState.RUNNING && loaded.size.toUInt() >= expected &&
            revision == MatrixReadNotifications.badgeRevision?.invoke()
        ) {
            MatrixReadNotifications.updateBadge?.invoke(
                user.uid,
                loaded.count { it.invited },
                loaded.sumOf { it.unread }.toLong(),
                read,
            )
        }
    }
}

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

/** Opens the tapped room, clearing the last error. */
internal fun nativeRoomClick(
    room: NativeRoom,
    roomState: MutableState<NativeRoomState>,
    messages: MutableState<List<NativeMessage>>,
    error: MutableState<String?>,
) {
    error.value = null
    selectRoom(roomState, messages, room)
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
