/*
 * Converts each query snapshot into ToolLink entries, pairing every decoded ToolDoc with its
 * document ID, and emits them sorted by the document's order field. One list is emitted per
 * snapshot. Because documents that throw are dropped, a list can be shorter than its snapshot.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

class StaffRepositoryToolsCollector : FlowCollector<QuerySnapshot> {

    val collector: FlowCollector<List<ToolLink>>

    private val repository: StaffRepository

    override suspend fun emit(value: QuerySnapshot) {
        // Documents that fail to decode are skipped.
        val links: List<ToolLink> = value.documents.mapNotNull {
            runCatching {
                val data = it.encodedData(ServerTimestampBehavior.NONE)
                val settings = DecodeSettingsImpl.Builder().buildDecodeSettings()
                val doc = decode(ToolDoc.serializer(), data, settings)
                // The ID comes from the snapshot document, not from the decoded body.
                ToolLink(id = it.id, doc = doc)
            }.getOrNull()
        }
        // The sort is stable, so tools with equal order values keep their snapshot order.
        collector.emit(links.sortedBy { it.doc.order })
    }

    constructor(
        collector: FlowCollector<List<ToolLink>>,
        repository: StaffRepository,
    ) {
        this.collector = collector
        this.repository = repository
    }
}
