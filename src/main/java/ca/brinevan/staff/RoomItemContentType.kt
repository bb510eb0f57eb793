/*
 * Maps a list index to the content type of that item.
 */
package ca.brinevan.staff

internal class RoomItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
