package ca.brinevan.staff

/** A [ToolDoc] paired with its id. */
data class ToolLink(val id: String, val doc: ToolDoc)
