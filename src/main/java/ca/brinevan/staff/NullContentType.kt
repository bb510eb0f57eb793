/*
 * A content-type function that returns null for every item it receives.
 */
package ca.brinevan.staff

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
