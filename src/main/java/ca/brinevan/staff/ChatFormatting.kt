package ca.brinevan.staff

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Epoch milliseconds as a short time for today, or date and time for other days; zero or less
 * (no time yet) gives "".
 */
fun Long.readableTime(): String {
    if (this <= 0L) return ""
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
    return if (day == LocalDate.now(zone)) formatClockTime(this) else formatDateTime(this)
}

/**
 * A direct room is titled with the other member's name, a group with its own name or else its
 * other members' names.
 */
fun Room.roomTitle(self: EmployeeDoc, people: List<EmployeeDoc>): String {
    val others = doc.memberIds.filter { it != self.uid }
        .mapNotNull { id -> people.firstOrNull { it.uid == id }?.displayName?.takeIf(String::isNotBlank) }
    return if (doc.kind == "direct") {
        others.firstOrNull() ?: doc.name.ifBlank { "Coworker" }
    } else {
        doc.name.ifBlank { others.joinToString(", ").ifBlank { "Group chat" } }
    }
}
