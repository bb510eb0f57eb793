/*
 * Renders the staff chat UI: a searchable room list with a dialog for starting a direct chat, and
 * a message thread that merges a live snapshot of recent messages with older pages fetched on
 * demand. Both screens read repository streams through watch, whose result carries loading, error
 * and data. They call suspend repository methods from a remembered coroutine scope and show
 * failures as SyncError banners. MessageScreen keys its local state on room.id, so opening another
 * room starts with fresh history, cursor and draft.
 */
package ca.brinevan.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.Timestamp
import dev.gitlive.firebase.firestore.toMilliseconds

import kotlinx.coroutines.launch

@Composable
fun ChatsScreen(repository: StaffRepository, self: EmployeeDoc, people: List<EmployeeDoc>, onOpen: (Room) -> Unit) {
    // The rooms stream is re-created only when self.uid changes, and emptyList() is the starting
    // data before anything arrives.
    val ui = watch(remember(self.uid) { repository.rooms(self.uid) }, emptyList())
    var showNewChat by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Set when opening a direct room fails, and shown as a second banner under any sync error.
    var newChatError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(search, { search = it }, modifier = Modifier.weight(1f), placeholder = { Text("Search chats") }, singleLine = true, shape = RoundedCornerShape(18.dp))
            Spacer(Modifier.width(10.dp))
            Button(onClick = { showNewChat = true }, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)) { Text("New") }
        }
        ui.error?.let { SyncError(it) }
        newChatError?.let { SyncError(it) }
        when {
            ui.loading -> LoadingView("Connecting to chats…")
            // Checked only after loading is false, so a slow first load shows the connecting text
            // rather than the empty prompt.
            ui.data.isEmpty() -> EmptyView("Start a conversation", "Tap + New to message a colleague.")
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)) {
                // The match ignores case and checks both the computed title and the last preview.
                // An empty search keeps every room because any string contains "". Keying rows by
                // room id keeps them stable as snapshots reorder the list.
                items(ui.data.filter { it.roomTitle(self, people).contains(search, true) || it.doc.lastMessagePreview.contains(search, true) }, key = { it.id }) { room ->
                    Row(Modifier.fillMaxWidth().clickable { onOpen(room) }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(room.roomTitle(self, people))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(room.roomTitle(self, people), maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                Text(room.doc.lastMessageAtMs.readableTime(), color = Palette.secondary, style = MaterialTheme.typography.bodySmall)
                            }
                            Text(room.doc.lastMessagePreview, color = Palette.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
    // The dialog's only button is Cancel. Choosing a person closes the dialog first, then opens
    // the direct room in the background and calls onOpen only on success, with a failure stored in
    // newChatError.
    if (showNewChat) AlertDialog(
        onDismissRequest = { showNewChat = false },
        confirmButton = { TextButton(onClick = { showNewChat = false }) { Text("Cancel") } },
        title = { Text("New chat") },
        text = { Column(Modifier.heightIn(max = 370.dp).verticalScroll(rememberScrollState())) {
            // Offers every active colleague except the current user.
            people.filter { it.uid != self.uid && it.active }.forEach { person ->
                TextButton(onClick = { showNewChat = false; scope.launch { runCatching { repository.openDirectRoom(self, person).also(onOpen) }.onFailure { newChatError = it.message } } }, modifier = Modifier.fillMaxWidth()) { Text(person.displayName, Modifier.fillMaxWidth(), color = Palette.ink) }
            }
        } },
    )
}

@Composable
fun MessageScreen(repository: StaffRepository, self: EmployeeDoc, room: Room, people: List<EmployeeDoc>) {
    // The query is rebuilt only when room.id changes, and MessagePage() supplies the data shown
    // before the first snapshot.
    val ui = watch(remember(room.id) { repository.messages(room.id) }, MessagePage())
    // Accumulates every message seen, from live snapshots and older pages, so messages that leave
    // the live window stay on screen.
    var history by remember(room.id) { mutableStateOf<List<ChatMessage>>(emptyList()) }
    // Points at the oldest loaded document. It is seeded once from the first snapshot and then
    // advanced by each older page.
    var olderCursor by remember(room.id) { mutableStateOf<DocumentSnapshot?>(null) }
    var hasOlder by remember(room.id) { mutableStateOf(false) }
    var loadingOlder by remember(room.id) { mutableStateOf(false) }
    var loadError by remember(room.id) { mutableStateOf<String?>(null) }
    // associateBy keeps the last entry per id, so live copies override history copies, for example
    // with a newer readBy. Messages sort by server createdAt in milliseconds, falling back to
    // clientCreatedAtMs while createdAt is not yet a Timestamp, with id breaking ties. A just-sent
    // message therefore sorts by its client time until the server time arrives.
    val messages = (history + ui.data.messages).associateBy { it.id }.values.sortedWith(compareBy<ChatMessage>({ (it.doc.createdAt as? Timestamp)?.toMilliseconds()?.toLong() ?: it.doc.clientCreatedAtMs }, { it.id }))
    // Each settled snapshot is folded into history. The cursor is seeded only while null, so later
    // snapshots do not reset pagination that older pages have already advanced.
    LaunchedEffect(ui.data) { if (!ui.loading) { history = (history + ui.data.messages).associateBy { it.id }.values.toList(); if (olderCursor == null) { olderCursor = ui.data.oldest; hasOlder = ui.data.hasMore } } }
    val scope = rememberCoroutineScope()
    var draft by remember(room.id) { mutableStateOf("") }
    var sendError by remember(room.id) { mutableStateOf<String?>(null) }
    var pendingBody by remember(room.id) { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    var isInitialMessageScroll by remember(room.id) { mutableStateOf(true) }
    // Re-runs when the room changes or when the newest live message id changes, which is when a
    // new message arrives.
    LaunchedEffect(room.id, ui.data.messages.lastOrNull()?.id) {
        // Skips while loading or on error, so no read mark is sent and no scroll target is
        // computed from missing data.
        if (ui.loading || ui.error != null) return@LaunchedEffect
        // A failed read mark is ignored, and scrolling still proceeds.
        runCatching { repository.markRoomRead(room.id) }
        if (messages.isNotEmpty()) {
            // Slot zero is the loading/error/pagination header; the first snapshot must leave the
            // viewport on the newest reply instead of leaving message zero open.
            val shouldReveal = isInitialMessageScroll || listState.firstVisibleItemIndex >= messages.size - 8
            // The target is lastIndex + 1 because the header item takes index 0. After the first
            // reveal, it follows new messages only near the bottom. With 30 messages, a first
            // visible index of 22 or more scrolls down, and anything higher up leaves the reader's
            // position alone.
            if (shouldReveal) { listState.animateScrollToItem(messages.lastIndex + 1); isInitialMessageScroll = false }
        }
    }
    Column(Modifier.fillMaxSize()) {
        ui.error?.let { SyncError("Message sync failed: $it") }
        // Retry puts the failed text back into the composer only if the user has not typed a new
        // draft, then clears the banner. Sending again is left to the user.
        sendError?.let { message ->
            Surface(color = MaterialTheme.colorScheme.errorContainer) { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Text("Send failed: $message", Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer); TextButton(onClick = { if (draft.isBlank() && pendingBody != null) draft = pendingBody!!; sendError = null; pendingBody = null }) { Text("Retry") } } }
        }
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
          item("history") {
            loadError?.let { SyncError(it) }
            // A null cursor makes the tap do nothing. Each page is prepended to history and
            // deduplicated by id, then the cursor and hasOlder are replaced from the page.
            // loadingOlder disables the button, so the same cursor is not requested twice at once.
            if (hasOlder) TextButton(onClick = { val before = olderCursor ?: return@TextButton; loadingOlder = true; loadError = null; scope.launch { runCatching { repository.olderMessages(room.id, before, 50) }.onSuccess { page -> history = (page.messages + history).associateBy(ChatMessage::id).values.toList(); olderCursor = page.oldest; hasOlder = page.hasMore }.onFailure { loadError = it.message }; loadingOlder = false } }, enabled = !loadingOlder) { Text(if (loadingOlder) "Loading…" else "Load older messages") }
          }
            // Keying by message id keeps bubbles stable when older pages are prepended above them.
            items(messages, key = { it.id }) { message ->
                val mine = message.doc.senderId == self.uid
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                    Surface(color = if (mine) Palette.accent else Color.White, shape = RoundedCornerShape(22.dp)) {
                        Column(Modifier.widthIn(max = 440.dp).padding(12.dp, 10.dp)) {
                            // Falls back to "Coworker" when the sender is not in people.
                            if (!mine) Text(people.firstOrNull { it.uid == message.doc.senderId }?.displayName ?: "Coworker", color = Palette.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                            Text(message.doc.text, color = if (mine) Color.White else Palette.ink)
                            Row(modifier = Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                            Text(((message.doc.createdAt as? Timestamp)?.toMilliseconds()?.toLong() ?: message.doc.clientCreatedAtMs).readableTime(), color = if (mine) Color.White.copy(.8f) else Palette.secondary, style = MaterialTheme.typography.labelSmall)
                                // Shows "Read" once readBy holds any uid other than the current
                                // user's.
                                if (mine) { Spacer(Modifier.width(4.dp)); Text(if (message.doc.readBy.any { it != self.uid }) "Read" else "Delivered", color = Color.White.copy(.8f), style = MaterialTheme.typography.labelSmall) }
                            }
                        }
                    }
                }
            }
        }
        Surface(color = Color.White, shadowElevation = 2.dp) {
            Row(Modifier.fillMaxWidth().padding(12.dp, 10.dp), verticalAlignment = Alignment.Bottom) {
                // An edit that would exceed 3000 characters is dropped whole, so an oversized
                // paste leaves the draft unchanged.
                OutlinedTextField(draft, { if (it.length <= 3000) draft = it }, modifier = Modifier.weight(1f), placeholder = { Text("Message") }, maxLines = 5, shape = RoundedCornerShape(21.dp))
                Spacer(Modifier.width(8.dp))
                // The draft is trimmed and cleared at once, and a blank draft returns without
                // sending. clientId is made once per tap, before the coroutine, and passed to
                // sendMessage. pendingBody keeps the text for Retry until the send succeeds.
                Button(onClick = {
                    val body = draft.trim().ifBlank { return@Button }
                    draft = ""
                    val clientId = newClientId()
                    scope.launch {
                        pendingBody = body
                        sendError = null
                        runCatching { repository.sendMessage(room.id, body, clientId) }.onSuccess { pendingBody = null }.onFailure { sendError = it.message }
                    }
                }, Modifier.height(56.dp), enabled = draft.isNotBlank()) { Text("Send") }
            }
        }
    }
}

/**
 * Shows the first non-space character of the name in upper case, or "M" when the name is blank.
 * small switches between 34 and 48 dp.
 */
@Composable fun Avatar(name: String, small: Boolean = false) =
    Box(Modifier.size(if (small) 34.dp else 48.dp).background(Palette.accentSoft, CircleShape), contentAlignment = Alignment.Center) { Text(name.trim().firstOrNull()?.toString()?.uppercase() ?: "M", color = Palette.accent, fontWeight = FontWeight.Bold, style = if (small) MaterialTheme.typography.bodySmall else MaterialTheme.typography.titleMedium) }
/**
 * Centered title and detail, filling the space left by the caller.
 */
@Composable fun EmptyView(title: String, detail: String) = Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge); Text(detail, color = Palette.secondary, style = MaterialTheme.typography.bodyMedium) } }
/**
 * A full-width banner in the theme's error colors.
 */
@Composable fun SyncError(message: String) = Surface(color = MaterialTheme.colorScheme.errorContainer) { Text(message, Modifier.fillMaxWidth().padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall) }
