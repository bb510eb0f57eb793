/*
 * Maps a list index to the key computed from that item.
 */
package ca.brinevan.staff

internal class RoomItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
