/*
 * Tracks the selected chat room and the timeline binding made for it. A generation counter rises
 * on each room change, so bind and bindingFor ignore a binding made for an earlier selection.
 */
package ca.brinevan.staff

internal data class ChatRoomState<R, T, C>(
    val ownerUid: String,
    val roomId: String? = null,
    val room: R? = null,
    val generation: Long = 0L,
    val binding: ChatTimelineBinding<T, C>? = null,
) {
    /**
     * Selecting the same id only refreshes room and keeps the binding. A different id, or null,
     * raises generation (for example from 3 to 4) and drops the binding.
     */
    fun select(id: String?, next: R?): ChatRoomState<R, T, C> =
        if (id == roomId) copy(room = next)
        else copy(roomId = id, room = next, generation = generation + 1, binding = null)

    /**
     * Returns this unchanged if another room was selected after the caller read
     * expectedGeneration, so a late bind cannot attach to the wrong room.
     */
    fun bind(
        expectedGeneration: Long,
        expectedRoomId: String,
        client: C,
        timeline: T,
    ): ChatRoomState<R, T, C> =
        if (generation == expectedGeneration && roomId == expectedRoomId) copy(
            binding = ChatTimelineBinding(
                ownerUid = ownerUid,
                roomId = expectedRoomId,
                generation = expectedGeneration,
                client = client,
                timeline = timeline,
            )
        ) else this

    // Returns the binding only when it belongs to the current room and generation
    // and is owned by the given uid and client.
    fun bindingFor(uid: String?, client: C, expectedGeneration: Long = generation): ChatTimelineBinding<T, C>? =
        binding?.takeIf {
            generation == expectedGeneration && it.roomId == roomId && it.generation == generation &&
                it.isOwnedBy(uid, client)
        }
}
