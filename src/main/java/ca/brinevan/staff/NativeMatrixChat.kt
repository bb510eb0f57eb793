/*
 * Composes the chat screen over a per-user Matrix session: connection and sync, the searchable
 * room list, an open conversation with its timeline, composer and dialogs, a new-chat dialog and
 * the recovery-key flow. Most state is remembered with user.uid as key, so a different user starts
 * with a fresh session and empty lists. The connect effect, keyed on uid and attempt, signs in,
 * subscribes observers that fill rooms, sync state and messages, starts sync and publishes the
 * client in connected; the effects for recovery, push alerts and the timeline wait on connected.
 * Its finally block cancels the observer handles and stops the session, so a retry tears
 * everything down before reconnecting.
 */
package ca.brinevan.staff

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.ReceiptType
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.Timeline

/**
 * The chat screen on the native Matrix client: room list, conversation, new chat and recovery.
 * refreshGrant fetches a new login grant when the session must sign in again.
 */
@Composable
fun NativeMatrixChat(
    user: EmployeeDoc,
    people: List<EmployeeDoc>,
    grant: MatrixLoginGrant,
    targetRoomId: String,
    active: Boolean,
    onConversationChanged: (Boolean) -> Unit,
    onUnreadChanged: (Int) -> Unit,
    refreshGrant: suspend () -> MatrixLoginGrant,
    targetRequestId: Long,
    onTargetConsumed: (Long) -> Unit,
) {
    val labels = ChatLabels
    // Tied to this composition; sends, renames, scrolls and recovery actions launched in it stop
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // One session per user id: the same object survives recompositions and retries, and a new uid
    // builds a new one.
    val session = remember(user.uid) { AndroidMatrixSession(user.uid) }
    // Updated on each recomposition, so long-running observers and the grant fetch read the newest
    // directory and callback without restarting the connect effect.
    val currentPeople = rememberUpdatedState(people)
    val currentRefreshGrant = rememberUpdatedState(refreshGrant)
    val rooms = remember(user.uid) { mutableStateOf(emptyList<NativeRoom>()) }
    val syncState = remember(user.uid) { mutableStateOf(SyncServiceState.IDLE) }
    // Shared with the sync and room-list observers and the refresh helpers; it starts null.
    val expectedBadgeRooms = remember(user.uid) { mutableStateOf<UInt?>(null) }
    // Selected room, its binding and a generation counter; the list state and the timeline effect
    // are keyed on generation, so each change rebuilds both.
    val roomState = remember(user.uid) { mutableStateOf(ChatRoomState<NativeRoom, Timeline, Client>(user.uid)) }
    // Messages of the open room, filled by the timeline sync and the observers that receive it.
    val messages = remember(user.uid) { mutableStateOf(emptyList<NativeMessage>()) }
    val error = remember(user.uid) { mutableStateOf<String?>(null) }
    val sendError = remember(user.uid) { mutableStateOf("") }
    // Unsent text per room id, so switching rooms keeps each room's draft.
    val drafts = remember(user.uid) { mutableStateOf(ChatDrafts(user.uid)) }
    // True while a send is in flight; it disables the send button and makes further taps return
    // early.
    val sending = remember(user.uid) { mutableStateOf(false) }
    val recoveryReady = remember(user.uid) { mutableStateOf(false) }
    val recoveryFailed = remember(user.uid) { mutableStateOf(false) }
    // Starts true so the list shows the connecting view before the first connect effect runs.
    val connecting = remember(user.uid) { mutableStateOf(true) }
    val connectionFailed = remember(user.uid) { mutableStateOf(false) }
    // The client once sync has started; null while connecting, after a failure and after teardown.
    // The effects keyed on it do nothing while it is null.
    var connected by remember(user.uid) { mutableStateOf<Client?>(null) }
    // Bumped by the retry button; as a key of the connect effect it cancels the running attempt,
    // whose finally stops the session, and starts a new one.
    var attempt by remember(user.uid) { mutableStateOf(0) }

    // Registers this session as the current token provider under an id unique to the session
    // object; SessionCleanupEffect supplies the result that runs when the effect is disposed.
    DisposableEffect(session) {
        val providerId = "matrix:" + user.uid + ":" + System.identityHashCode(session)
        MatrixCurrentSession.providerId = providerId
        // A token is given only for this screen's uid; a missing client or a failing call yields
        // null instead of throwing.
        MatrixCurrentSession.currentAccessToken = { uid ->
            if (uid == user.uid) runCatching { session.client?.session()?.accessToken }.getOrNull() else null
        }
        SessionCleanupEffect(providerId)
    }

    // Connects, observes sync and the room list, and stops the session when the screen or user goes.
    LaunchedEffect(user.uid, attempt) {
        // Handed to the sync and loading observers as an on/off flag; it is set only after connect
        // succeeds and cleared in finally before the handles are cancelled.
        val observingSync = AtomicBoolean(false)
        val handles = mutableListOf<TaskHandle>()
        connecting.value = true
        connectionFailed.value = false
        try {
            // The lambda picks the grant: on the first attempt a grant carrying a JWT is checked
            // by forAndroid and used as passed, while retries, or a blank JWT, fetch a fresh one
            // through the latest refreshGrant.
            session.connect(grant) {
                if (attempt == 0 && grant.jwt.isNotBlank()) forAndroid(grant) else nativeMatrixChatFetchGrant(currentRefreshGrant)
            }
            // connect is expected to leave client and sync set; if it does not, the !! throws and
            // the catch below reports a connection failure.
            val client = session.client!!
            val sync = session.sync!!
            observingSync.set(true)
            // Each subscription returns a handle that is kept in handles, so finally can cancel
            // every one that was made, even when a later step fails.
            handles += sync.state(
                SyncStateObserver(this, observingSync, session, client, user, syncState, currentPeople, rooms, expectedBadgeRooms, roomState, messages),
            )
            val list = sync.roomListService().allRooms()
            handles += list.loadingState(
                RoomListLoadingObserver(this, observingSync, session, client, expectedBadgeRooms, user, currentPeople, rooms, syncState, roomState, messages),
            ).stateStream
            handles += list.entries(
                RoomListEntriesObserver(this, session, user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages, error),
            )
            // Sync starts only after all three observers are subscribed, so none of them misses
            // early updates.
            sync.start()
            // Publishing the client here starts the recovery, push and timeline effects.
            connected = client
            connecting.value = false
            // Keeps the effect open until the uid or attempt changes or the screen leaves; the
            // finally block then runs the teardown.
            awaitCancellation()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            connecting.value = false
            connectionFailed.value = true
            error.value = "Chat could not connect. Check your connection and retry."
        } finally {
            observingSync.set(false)
            handles.forEach { it.cancel() }
            connected = null
            // stopSession suspends, and NonCancellable lets it finish even though this coroutine
            // is being cancelled.
            withContext(NonCancellable) { stopSession(session) }
        }
    }

    // Names come from the directory, so the rooms are named again when it changes.
    LaunchedEffect(people) {
        // Runs on entry and again for each new people list; it gets the connection flags along
        // with the shared room state.
        nativeMatrixChatRefreshRooms(connecting, connectionFailed, session, user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages)
    }

    // A non-blank key is shown in the blocking dialog at the end; recoveryCheck and recoveryEnable
    // fill it.
    val recoveryKey = remember(user.uid) { mutableStateOf("") }
    val recoveryStatus = remember(user.uid) { mutableStateOf("") }
    val recoveryBusy = remember(user.uid) { mutableStateOf(false) }
    val recoveryInput = remember(user.uid) { mutableStateOf("") }
    var recoveryOpen by remember(user.uid) { mutableStateOf(false) }
    // Runs once for each new client, in order within one coroutine: recovery upkeep, then send
    // queues, then the key check.
    LaunchedEffect(connected) {
        if (connected == null) return@LaunchedEffect
        maintainRecovery(user, session, recoveryReady, recoveryFailed, error)
        enableSendQueues(session, user)
        // A key made for a new account is shown once, until the user answers.
        if (recoveryKey.value.isBlank()) recoveryCheck(session, recoveryKey, recoveryReady, recoveryStatus, recoveryBusy)
    }

    // Message alerts: the pusher for this device's push key, registered once per client and key.
    val pushConfig by MatrixPush.configuration.collectAsState()
    var registeredPush by remember(user.uid) { mutableStateOf<RegisteredChatPush<Client, MatrixPushConfig>?>(null) }
    var alertsFailed by remember(user.uid) { mutableStateOf(false) }
    var alertAttempt by remember(user.uid) { mutableStateOf(0) }
    // Reruns on a new client, a new push configuration or a retry; a configuration for another
    // uid, or a client and configuration pair already registered, returns at once.
    LaunchedEffect(connected, pushConfig, alertAttempt) {
        val client = connected ?: return@LaunchedEffect
        val config = pushConfig?.takeIf { it.uid == user.uid } ?: return@LaunchedEffect
        if (registeredPush?.matches(client, config) == true) return@LaunchedEffect
        alertsFailed = false
        if (registerChatAlerts(session, client, user, config)) {
            registeredPush = RegisteredChatPush(client, config)
        } else if (session.client === client) {
            alertsFailed = true
        }
    }

    val selection = roomState.value
    val room = selection.room
    // Cleared when a room opens, so the timeline sync can position the list once for that room.
    val initialPositioned = remember(user.uid) { mutableStateOf(false) }
    val nearBottom = remember(user.uid) { mutableStateOf(true) }
    val scrollRequest = remember(user.uid) { mutableStateOf(0) }
    val more = remember(user.uid) { mutableStateOf(false) }
    val visibleKeys = remember(user.uid) { mutableStateOf(emptyList<String>()) }
    // A fresh LazyListState for each selection generation, so a newly opened room starts at index
    // 0 instead of the old room's scroll position.
    val listState = remember(selection.generation) { LazyListState() }
    // Opens the selected room's timeline once a client exists; NativeRoomTimelineSync receives the
    // message list, scroll and paging holders and runs in this effect's scope.
    LaunchedEffect(connected, selection.generation) {
        val client = connected ?: return@LaunchedEffect
        val opened = selection.room ?: return@LaunchedEffect
        initialPositioned.value = false
        val timelineSync = NativeRoomTimelineSync(
            client, opened, session, user, selection, roomState, scope, messages,
            initialPositioned, nearBottom, scrollRequest, more,
        )
        try {
            timelineSync(this)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Any other failure leaves the conversation open with an error line above it.
            error.value = "Conversation could not open."
        } finally {
            // The listener handle is read in finally, so the timeline listener is cancelled on
            // every exit; it is null when opening failed before one was set.
            timelineSync.listenerHandle?.cancel()
        }
    }
    LaunchedEffect(listState) {
        // Near bottom means the last visible item is one of the last two, e.g. with 20 items,
        // index 18 or 19 counts; an empty layout also counts.
        snapshotFlow {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            last == null || last.index >= listState.layoutInfo.totalItemsCount - 2
        }.collect(NearBottomCollector(nearBottom))
    }
    LaunchedEffect(listState) {
        // Keys of the visible items as strings; the read effect below passes them to
        // ClearReadEvents.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.map { it.key.toString() } }.collect(VisibleKeysCollector(visibleKeys))
    }
    // Each increment of scrollRequest jumps without animation to the last message; with no
    // messages nothing happens.
    LaunchedEffect(scrollRequest.value) {
        if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.lastIndex)
    }
    // What is on screen at the bottom of the open room is read, and its alerts go.
    LaunchedEffect(active, selection.binding, visibleKeys.value, nearBottom.value) {
        val binding = selection.binding ?: return@LaunchedEffect
        if (!active || !nearBottom.value || messages.value.isEmpty()) return@LaunchedEffect
        try {
            binding.timeline.markAsRead(ReceiptType.READ)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
        }
        ClearReadEvents(user, visibleKeys.value)()
    }

    // A request id of 0 or a blank room id means nothing was requested; otherwise the effect
    // reruns on each room list change until the room appears, then selects it and reports the
    // request id as consumed.
    LaunchedEffect(targetRequestId, rooms.value) {
        if (targetRequestId == 0L || targetRoomId.isBlank()) return@LaunchedEffect
        val target = rooms.value.firstOrNull { it.id == targetRoomId } ?: return@LaunchedEffect
        selectRoom(roomState, messages, target)
        onTargetConsumed(targetRequestId)
    }
    // Tells the caller whether a conversation is open, each time the selected room id changes.
    LaunchedEffect(selection.roomId) { onConversationChanged(selection.roomId != null) }
    // Each invited room adds one to the unread total, e.g. rooms with 3 and 2 unread plus one
    // invite report 6.
    LaunchedEffect(rooms.value) { onUnreadChanged(rooms.value.sumOf { it.unread.toInt() + if (it.invited) 1 else 0 }) }

    val newChat = remember(user.uid) { mutableStateOf(false) }
    // Rebuilt when connected changes, so the lambda reads the current client; with no client it
    // throws.
    val create: suspend (List<EmployeeDoc>, String) -> Unit = remember(connected) {
        { contacts, title ->
            val client = checkNotNull(connected) { "Chat is not connected." }
            // The server name is the text after the first colon of the own user id, and each
            // invitee id is built from a hash of their uid on that server.
            val server = client.userId().substringAfter(':')
            // One contact makes a direct room with no name; a group gets the title only when it is
            // not blank.
            val id = client.createRoom(
                CreateRoomParameters(
                    name = title.takeIf { contacts.size > 1 && it.isNotBlank() },
                    isDirect = contacts.size == 1,
                    invite = contacts.map { "@staff_" + matrixHash(it.uid) + ":" + server },
                ),
            )
            waitForRoom(client, id)
            // Selection runs only after waitForRoom returns.
            selectNewChatRoom(id, title, contacts, roomState, messages, newChat)
        }
    }

    Column(Modifier.fillMaxSize().background(Palette.canvas)) {
        error.value?.let { SyncError(it) }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown after a failed connect or while sync reports an error; the click clears the
            // error and bumps attempt, restarting the connect effect.
            if (connectionFailed.value || syncState.value == SyncServiceState.ERROR) {
                Button(onClick = { error.value = null; attempt++ }, content = labels.retryConnection)
            }
            // Shown only while recovery failed and is not ready; it opens the recovery dialog
            // below.
            if (recoveryFailed.value && !recoveryReady.value) {
                Button(onClick = { recoveryOpen = true }, content = labels.retryChatSetup)
            }
            // Clearing alertsFailed and bumping alertAttempt reruns the push effect, which skips a
            // pair already registered.
            if (alertsFailed) Button(onClick = { alertsFailed = false; alertAttempt++ }, content = labels.retryAlerts)
        }
        if (room != null) {
            // Remembered inside this branch, so closing the room drops its menu, dialogs and
            // preview.
            var menu by remember { mutableStateOf(false) }
            var info by remember { mutableStateOf(false) }
            val renameGroup = remember { mutableStateOf(false) }
            val renameText = remember { mutableStateOf("") }
            val renameError = remember { mutableStateOf("") }
            val renaming = remember { mutableStateOf(false) }
            val preview = remember { mutableStateOf<MediaPreview?>(null) }
            Row(Modifier.fillMaxWidth().background(Palette.card).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Selecting no room returns to the room list.
                IconButton(onClick = { selectRoom(roomState, messages, null) }, content = labels.backIcon)
                Text(room.name.ifBlank { "Conversation" }, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box {
                    IconButton(onClick = { menu = true }, content = labels.moreIcon)
                    DropdownMenu(menu, { menu = false }) {
                        // Renaming is offered only for group rooms.
                        if (!room.direct) {
                            DropdownMenuItem(text = labels.renameGroupMenuItem, onClick = {
                                menu = false
                                renameText.value = room.name
                                renameError.value = ""
                                renameGroup.value = true
                            })
                        }
                        DropdownMenuItem(text = labels.conversationInfo, onClick = { menu = false; info = true })
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val items = messages.value
                LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by message id and typed as media or text, so Compose can
                    // reuse layouts of the same type.
                    items(items.size, RoomItemKey({ it.id }, items), RoomItemContentType({ if (it.media != null) "media" else "text" }, items)) {
                        MessageListItem(
                            items, messages, room, people, roomState, session, selection.generation, scope, user,
                            preview, recoveryReady, sendError,
                        )(this, it)
                    }
                }
                // Shown only while scrolled away from the bottom; it animates to the last message.
                if (!nearBottom.value && items.isNotEmpty()) {
                    TextButton(
                        onClick = { scope.launch { listState.animateScrollToItem(messages.value.lastIndex) } },
                        Modifier.align(Alignment.BottomCenter),
                    ) { labels.jumpToLatest() }
                }
            }
            if (sendError.value.isNotEmpty()) SyncError(sendError.value)
            Row(Modifier.fillMaxWidth().background(Palette.card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Edits replace the whole ChatDrafts value, which is what makes the state change
                // recompose.
                val draft = drafts.value[room.id]
                OutlinedTextField(
                    draft, { drafts.value = drafts.value.edit(room.id, it) }, Modifier.weight(1f),
                    label = labels.messageLabel, maxLines = 5, shape = RoundedCornerShape(21.dp),
                )
                // A tap does nothing without a client, without a binding that matches the current
                // Firebase user and this client, with a blank draft or while a send is in flight;
                // sendChatMessage gets the drafts, sending and sendError holders to update.
                FilledIconButton(
                    onClick = {
                        val client = connected ?: return@FilledIconButton
                        val binding = roomState.value.bindingFor(FirebaseAuth.getInstance().currentUser?.uid, client)
                        if (draft.isBlank() || sending.value || binding == null) return@FilledIconButton
                        sending.value = true
                        sendError.value = ""
                        scope.launch {
                            sendChatMessage(session, binding, binding.roomId, binding.timeline, draft, recoveryReady, currentPeople, user, sendError, drafts, sending)
                        }
                    },
                    Modifier.padding(start = 8.dp),
                    enabled = draft.isNotBlank() && !sending.value,
                    content = labels.sendIcon,
                )
            }
            // The name is trimmed before renameRoom, which receives the room list state and the
            // dialog holders.
            if (renameGroup.value) {
                AlertDialog(
                    onDismissRequest = { renameGroup.value = false },
                    title = labels.renameGroupTitle,
                    text = {
                        Column {
                            OutlinedTextField(renameText.value, { renameText.value = it }, label = labels.groupNameLabel, singleLine = true)
                            if (renameError.value.isNotEmpty()) SyncError(renameError.value)
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                renaming.value = true
                                renameError.value = ""
                                scope.launch {
                                    renameRoom(session, room.id, renameText.value.trim(), user, currentPeople, rooms, syncState, expectedBadgeRooms, roomState, messages, renameGroup, renameError, renaming)
                                }
                            },
                            enabled = !renaming.value && renameText.value.isNotBlank(),
                            content = labels.save,
                        )
                    },
                    dismissButton = { TextButton(onClick = { renameGroup.value = false }, content = labels.cancel) },
                )
            }
            if (info) {
                // Members come from the room's heroes, named from the directory; an unknown id
                // becomes a generic name, and any lookup failure gives an empty list.
                val members by produceState(emptyList<String>(), room.id, connected) {
                    value = runCatching { connected?.getRoom(room.id)?.roomInfo()?.heroes.orEmpty() }.getOrDefault(emptyList()).map { hero ->
                        colleagueByMatrixId(people, hero.userId)?.displayName ?: "Colleague"
                    }
                }
                AlertDialog(
                    onDismissRequest = { info = false },
                    title = labels.conversationInfo,
                    text = { Column { Text(user.displayName + " (you)"); members.forEach { Text(it) } } },
                    confirmButton = { TextButton(onClick = { info = false }, content = labels.closeDialog) },
                )
            }
            preview.value?.let { shown ->
                val video = shown.mimeType.startsWith("video/")
                // The photo's bytes come from the homeserver; null while they load.
                val photo by produceState<Result<ImageBitmap>?>(null, shown, connected) {
                    // Videos load nothing; the dialog shows their source URL.
                    if (video) return@produceState
                    value = try {
                        // Both checkNotNull calls turn a missing client or an image that does not
                        // decode into a failure shown below.
                        Result.success(checkNotNull(decodePhoto(checkNotNull(connected).getMediaContent(shown.source))))
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        Result.failure(cause)
                    }
                }
                AlertDialog(
                    onDismissRequest = { preview.value = null },
                    title = { Text(if (video) "Video" else "Photo") },
                    text = {
                        val loaded = photo
                        when {
                            video -> Text(shown.source.url())
                            loaded == null -> Text("Loading photo…", color = Palette.secondary)
                            else -> loaded.getOrNull()?.let { Image(it, "Photo", Modifier.fillMaxWidth()) }
                                ?: SyncError("The photo could not be loaded.")
                        }
                    },
                    confirmButton = { TextButton(onClick = { preview.value = null }, content = labels.closeDialog) },
                )
            }
        } else {
            // Remembered inside the list branch, so the search text resets after a room is opened
            // and closed.
            var search by remember { mutableStateOf("") }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(search, { search = it }, Modifier.weight(1f), placeholder = labels.searchChats, singleLine = true, shape = RoundedCornerShape(18.dp))
                Button(onClick = { newChat.value = true }, enabled = connected != null, content = labels.newChat)
            }
            // Matches the trimmed search against room names ignoring case; a blank search shows
            // all rooms.
            val shown = rooms.value.filter { search.isBlank() || it.name.contains(search.trim(), ignoreCase = true) }
            when {
                // The loading view shows only while connecting with no rooms yet, so rooms already
                // loaded stay visible during a reconnect.
                connecting.value && rooms.value.isEmpty() -> LoadingView("Connecting to chats…")
                rooms.value.isEmpty() -> EmptyView("Start a conversation", "Tap New chat to message a colleague.")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(shown.size, RoomItemKey({ it.id }, shown), RoomItemContentType({ "room" }, shown)) {
                        RoomRow(shown, roomState, messages, error)(this, it)
                    }
                }
            }
        }
    }

    // Shown only while the screen is active; its state is remembered inside this branch and resets
    // each time it opens.
    if (newChat.value && active) {
        val group = remember { mutableStateOf(false) }
        val selected = remember { mutableStateOf(emptySet<String>()) }
        val busy = remember { mutableStateOf(false) }
        val newChatError = remember { mutableStateOf("") }
        val groupName = remember { mutableStateOf("") }
        var query by remember { mutableStateOf("") }
        // Contacts exclude inactive employees and the user; the query matches display names
        // ignoring case.
        val contacts = people.filter {
            it.active && it.uid != user.uid && (query.isBlank() || it.displayName.contains(query.trim(), ignoreCase = true))
        }
        AlertDialog(
            onDismissRequest = { if (!busy.value) newChat.value = false },
            title = { Row(content = labels.newChat) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (group.value) {
                        OutlinedTextField(groupName.value, { groupName.value = it }, label = labels.groupNameOptional, singleLine = true)
                    }
                    OutlinedTextField(query, { query = it }, label = labels.searchColleagues, singleLine = true)
                    if (newChatError.value.isNotEmpty()) SyncError(newChatError.value)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(contacts.size, RoomItemKey({ it.uid }, contacts)) {
                            NewChatContactItem(contacts, connected != null, scope, create, group, selected, busy, newChatError, groupName)(this, it)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!group.value) {
                            // The first press only switches to group mode; later presses create
                            // the group from the selected people.
                            group.value = true
                            return@TextButton
                        }
                        NewChatCreateAction(people.filter { it.uid in selected.value }, connected != null, scope, busy, newChatError, create, groupName)()
                    },
                    enabled = connected != null && !busy.value && (!group.value || selected.value.isNotEmpty()),
                    content = labels.createGroup,
                )
            },
            dismissButton = { TextButton(onClick = { newChat.value = false }, enabled = !busy.value, content = labels.closeCreateGroup) },
        )
    }

    // Nothing below composes while the screen is inactive, so the recovery dialogs wait until chat
    // is shown again.
    if (!active) return
    if (recoveryKey.value.isNotBlank()) {
        // Kept until the user answers, so the key is not lost to a stray tap.
        AlertDialog(
            onDismissRequest = {},
            title = labels.chatHistoryRecovery,
            text = { Text("Keep this recovery key to restore your chat history on a new phone:\n" + recoveryKey.value) },
            confirmButton = { TextButton(onClick = { recoveryKey.value = "" }, content = labels.continueToChats) },
            dismissButton = { TextButton(onClick = { recoveryKey.value = "" }, content = labels.closeContinue) },
        )
    } else if (recoveryOpen) {
        // Runs once each time the recovery dialog opens, so the status is checked before the user
        // chooses.
        LaunchedEffect(Unit) {
            recoveryBusy.value = true
            recoveryStatus.value = ""
            recoveryCheck(session, recoveryKey, recoveryReady, recoveryStatus, recoveryBusy)
        }
        AlertDialog(
            onDismissRequest = { recoveryOpen = false },
            title = labels.chatHistoryRecovery,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (recoveryStatus.value.isNotEmpty()) Text(recoveryStatus.value)
                    // Restore and automatic setup are offered only while recovery is not ready.
                    if (!recoveryReady.value) {
                        OutlinedTextField(recoveryInput.value, { recoveryInput.value = it }, label = labels.existingRecoveryKey)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = {
                                    recoveryBusy.value = true
                                    scope.launch { matrixRecoveryRestore(session, recoveryInput, recoveryReady, recoveryStatus, recoveryBusy) }
                                },
                                enabled = !recoveryBusy.value && recoveryInput.value.isNotBlank(),
                                content = labels.restoreHistory,
                            )
                            TextButton(
                                onClick = {
                                    recoveryBusy.value = true
                                    scope.launch { recoveryEnable(session, recoveryReady, recoveryKey, recoveryStatus, recoveryBusy) }
                                },
                                enabled = !recoveryBusy.value,
                                content = labels.retryAutomaticSetup,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                if (recoveryStatus.value.startsWith("Could not check")) {
                    // Retry is offered only while the status starts with the check-failure text.
                    TextButton(
                        onClick = {
                            recoveryBusy.value = true
                            scope.launch { recoveryCheck(session, recoveryKey, recoveryReady, recoveryStatus, recoveryBusy) }
                        },
                        enabled = !recoveryBusy.value,
                        content = labels.retry,
                    )
                }
            },
            dismissButton = { TextButton(onClick = { recoveryOpen = false }, content = labels.closeRecovery) },
        )
    }
}

/** Checks a grant before the Android client signs in with it; the server URL loses any trailing slash. */
internal fun forAndroid(grant: MatrixLoginGrant): MatrixLoginGrant {
    // A blank server URL, localpart or JWT throws IllegalStateException with the given message.
    check(grant.homeserverUrl.isNotBlank() && grant.localpart.isNotBlank() && grant.jwt.isNotBlank()) {
        "Chat sign-in is incomplete. Reopen Chats."
    }
    // Every trailing slash is trimmed, so a URL ending in two slashes loses both.
    return grant.copy(homeserverUrl = grant.homeserverUrl.trimEnd('/'))
}
