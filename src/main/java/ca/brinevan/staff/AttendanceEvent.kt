package ca.brinevan.staff

/** An [AttendanceDoc] paired with its document id. */
data class AttendanceEvent(
    val id: String,
    val doc: AttendanceDoc,
)
