/*
 * Adapts a snapshot flow into a flow of message pages by wrapping each collector in a
 * MessagesCollector when collection starts.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesMappedFlow(private val source: Flow<QuerySnapshot>) :
    Flow<MessagePage> {
    override suspend fun collect(collector: FlowCollector<MessagePage>) {
        source.collect(MessagesCollector(collector))
    }
}
