package ca.brinevan.staff

// Default content type for list items: none
object MessageScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item into one shared content-type group.
     */
    override fun invoke(item: Any?): Any? = null
}
