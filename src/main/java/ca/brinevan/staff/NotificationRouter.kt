package ca.brinevan.staff

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * A monotonically increasing sequence ensures that reopening the same room is still observable.
 */
object NotificationRouter {
    private val requestSequence = MutableStateFlow(0L)
    val destination = MutableStateFlow<ChatDestination?>(null)

    fun openRoom(roomId: String, recipientId: String) {
        // Blank ids are ignored and the sequence does not advance.
        if (roomId.isBlank() || recipientId.isBlank()) return
        // The atomic update gives concurrent calls distinct numbers, starting at 1.
        val sequence = requestSequence.updateAndGet { it + 1 }
        destination.value = ChatDestination(
            roomId,
            recipientId,
            sequence)
    }

}
