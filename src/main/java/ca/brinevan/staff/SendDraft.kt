/*
 * Sends text to the room under the given id. A failure is stored in the two states and not
 * rethrown.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun sendDraft(
    repository: StaffRepository,
    room: Room,
    text: String,
    id: String,
    failedDraft: MutableState<String?>,
    failure: MutableState<String?>
) {
    try {
        repository.sendMessage(room.id, text, id)
    } catch (e: Exception) {
        failedDraft.value = text
        // Falls back to a fixed text when the exception has no message.
        failure.value = e.message ?: "Unknown error"
    }
}
