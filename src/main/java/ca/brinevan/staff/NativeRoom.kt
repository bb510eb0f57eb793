/*
 * Summarizes one room with its invite state, unsigned unread count, direct flag, preview,
 * timestamp and Base64 avatar.
 */
package ca.brinevan.staff

data class NativeRoom(
    val id: String,
    val name: String,
    val invited: Boolean,
    val unread: ULong,
    val direct: Boolean = false,
    val preview: String = "",
    val timestamp: Long = 0L,
    val avatarBase64: String = "",
)
