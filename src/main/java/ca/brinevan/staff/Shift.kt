/*
 * Pairs a string id with a ShiftDoc, keeping the id beside the document.
 */
package ca.brinevan.staff

data class Shift(
    val id: String,
    val doc: ShiftDoc,
)
