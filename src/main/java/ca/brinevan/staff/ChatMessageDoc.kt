/*
 * Holds one chat message as a Firestore document, with a default for every field.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.BaseTimestamp
import dev.gitlive.firebase.firestore.BaseTimestampSerializer
import dev.gitlive.firebase.firestore.Timestamp
import kotlinx.serialization.Serializable

/**
 * createdAt defaults to the ServerTimestamp sentinel, which Firestore replaces with its own time
 * when the document is written.
 */
@Serializable
data class ChatMessageDoc(
    val senderId: String = "",
    val text: String = "",
    val kind: String = "text",
    val clientCreatedAtMs: Long = 0L,
    @Serializable(with = BaseTimestampSerializer::class)
    val createdAt: BaseTimestamp = Timestamp.ServerTimestamp,
    val readBy: List<String> = emptyList(),
)
