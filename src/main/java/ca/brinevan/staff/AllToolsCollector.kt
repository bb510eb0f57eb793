/*
 * Maps each query snapshot to ToolLink entries and passes them downstream, sorted by their order
 * field in ascending order.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class AllToolsCollector(
    private val collector: FlowCollector<List<ToolLink>>,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // There is no runCatching here, so a decoding exception propagates out of emit.
        val tools = value.documents.map { snapshot ->
            ToolLink(
                id = snapshot.id,
                doc = snapshot.data(ToolDoc.serializer()),
            )
        }.sortedBy { it.doc.order }
        collector.emit(tools)
    }
}
