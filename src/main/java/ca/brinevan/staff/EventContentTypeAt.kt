/*
 * Maps an index to the content type that contentType gives for the attendance event items[i].
 */
package ca.brinevan.staff

class EventContentTypeAt(
    private val contentType: (@ParameterName("item") AttendanceEvent) -> Any?,
    private val items: List<AttendanceEvent>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
