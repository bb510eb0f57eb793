/*
 * Maps a list index to its item's key through the given function.
 */
package ca.brinevan.staff

class MessageScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
