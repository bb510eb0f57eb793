package ca.brinevan.staff

/**
 * Ignores the item and returns null, so every item shares one content type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
