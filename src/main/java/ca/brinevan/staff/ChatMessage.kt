/*
 * Pairs a message id and its ChatMessageDoc with a pending flag.
 */
package ca.brinevan.staff

data class ChatMessage(
    val id: String,
    val doc: ChatMessageDoc,
    val pending: Boolean,
)
