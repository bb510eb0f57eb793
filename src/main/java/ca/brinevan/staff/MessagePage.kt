/*
 * Bundles a page of chat messages with a Firestore snapshot cursor and a flag saying whether more
 * messages remain.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot

data class MessagePage(
    val messages: List<ChatMessage> = emptyList(),
    val oldest: DocumentSnapshot? = null,
    val hasMore: Boolean = false,
)
