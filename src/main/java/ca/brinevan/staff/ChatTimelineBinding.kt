package ca.brinevan.staff

/**
 * Couples a timeline with the account, room, generation and client it was opened for.
 */
internal data class ChatTimelineBinding<T, C>(
    val ownerUid: String,
    val roomId: String,
    val generation: Long,
    val client: C,
    val timeline: T
) {
    /**
     * Identity comparison: an equal but different client instance still fails ownership.
     */
    fun isOwnedBy(uid: String?, currentClient: C): Boolean =
        ownerUid == uid && client === currentClient
}
