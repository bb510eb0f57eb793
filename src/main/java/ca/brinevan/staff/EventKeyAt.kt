/*
 * Maps an index to the key that the key function gives for items[i].
 */
package ca.brinevan.staff

class EventKeyAt(
    private val key: (@ParameterName("item") AttendanceEvent) -> Any,
    private val items: List<AttendanceEvent>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
