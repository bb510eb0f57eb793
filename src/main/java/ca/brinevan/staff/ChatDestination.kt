/*
 * Immutable value grouping a room id, a recipient id and a numeric request id.
 */
package ca.brinevan.staff

data class ChatDestination(
    val roomId: String,
    val recipientId: String,
    val requestId: Long,
)
