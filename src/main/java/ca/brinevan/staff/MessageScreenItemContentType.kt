/*
 * Maps a list index to its item's content type through the given function.
 */
package ca.brinevan.staff

class MessageScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
