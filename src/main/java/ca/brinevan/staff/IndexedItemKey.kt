/*
 * Turns a list index into a key built from the index and its item.
 */
package ca.brinevan.staff

private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
