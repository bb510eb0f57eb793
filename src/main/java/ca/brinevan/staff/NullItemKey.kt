/*
 * A key function that returns null for any item it is given.
 */
package ca.brinevan.staff

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
