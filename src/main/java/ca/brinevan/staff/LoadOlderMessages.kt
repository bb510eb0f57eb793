/*
 * Fetches the page of messages older than snapshot for the room and puts it ahead of the current
 * history. It then updates the paging cursor and the flag for more pages, and stores any error in
 * historyError.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import dev.gitlive.firebase.firestore.DocumentSnapshot

internal suspend fun loadOlderMessages(
    repository: StaffRepository,
    room: Room,
    snapshot: DocumentSnapshot,
    history: MutableState<List<ChatMessage>>,
    cursor: MutableState<DocumentSnapshot?>,
    more: MutableState<Boolean>,
    historyError: MutableState<String?>,
    historyLoading: MutableState<Boolean>
) {
    try {
        val page = repository.olderMessages(room.id, snapshot)
        // Prepend the older page, keeping one message per id
        history.value = (page.messages + history.value).associateBy { m -> m.id }.values.toList()
        cursor.value = page.oldest
        more.value = page.hasMore
    } catch (e: Exception) {
        historyError.value = e.message ?: "Cannot load older messages"
    } finally {
        // Runs after both success and failure, so the loading flag is always cleared.
        historyLoading.value = false
    }
}
