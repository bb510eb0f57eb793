package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * A chat room. `kind` defaults to "group".
 *
 * `lastMessagePreview`, `lastMessageAtMs` and `lastSenderId` describe the
 * most recent message in the room.
 */
@Serializable
data class RoomDoc(
    val kind: String = "group",
    val name: String = "",
    val storeId: String = "",
    val memberIds: List<String> = emptyList(),
    val lastMessagePreview: String = "",
    val lastMessageAtMs: Long = 0L,
    val lastSenderId: String = "",
)
