/*
 * Turns each query snapshot into a MessagePage: every document is decoded with its id and
 * pending-write flag, and the page keeps the last raw snapshot and a flag for more pages. A
 * document that fails to decode throws and ends collection. An empty snapshot gives an empty page,
 * a null last document and false.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesCollector(private val downstream: FlowCollector<MessagePage>) :
    FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val docs = value.documents
        val messages = docs.map { snap ->
            val id = snap.id
            // With ESTIMATE, server timestamps that are still pending get a local estimate instead
            // of null.
            val encoded = snap.encodedData(ServerTimestampBehavior.ESTIMATE)
            val doc =
                decode<ChatMessageDoc>(encoded, DecodeSettingsImpl.Builder().buildDecodeSettings())
            ChatMessage(
                id,
                doc,
                snap.metadata.hasPendingWrites,
            )
        }
        // A full page of 60 means older messages may still exist.
        val page =
            MessagePage(
                messages.reversed(),
                docs.lastOrNull(),
                docs.size == 60,
            )
        // The messages are in the reverse of the query's order.
        downstream.emit(page)
    }
}
