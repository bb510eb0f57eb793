package ca.brinevan.staff

/**
 * Holds items only to range-check the index; the result never depends on them.
 */
private class IndexedItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails; every item shares one content type.
        items[index]
        return null
    }
}
