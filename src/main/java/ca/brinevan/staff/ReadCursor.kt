/*
 * Holds one reader's position; lastReadAt defaults to Timestamp.ServerTimestamp, so a write
 * without a time gets the server's clock.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.BaseTimestamp
import dev.gitlive.firebase.firestore.BaseTimestampSerializer
import dev.gitlive.firebase.firestore.Timestamp
import kotlinx.serialization.Serializable

@Serializable
data class ReadCursor(
    @Serializable(with = BaseTimestampSerializer::class)
    val lastReadAt: BaseTimestamp = Timestamp.ServerTimestamp
)
