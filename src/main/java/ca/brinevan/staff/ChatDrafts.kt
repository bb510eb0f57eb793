/*
 * Keeps per-room draft text for one owner in an immutable map, where each edit returns a new copy.
 */
package ca.brinevan.staff

data class ChatDrafts(
    val ownerUid: String,
    private val values: Map<String, String> = emptyMap(),
) {
    /**
     * A null or unknown room id reads as an empty string.
     */
    operator fun get(roomId: String?) = values[roomId].orEmpty()

    fun edit(roomId: String, text: String) =
        copy(values = values + (roomId to text))

    fun clearIfUnchanged(roomId: String, sent: String): ChatDrafts {
        // A draft that no longer equals the sent text is kept unchanged.
        if (get(roomId) != sent) return this
        return edit(roomId, "")
    }
}
