/*
 * Turns each Firestore query snapshot into a list of StoreDoc sorted by name and passes it to a
 * downstream collector. Each document is decoded with server timestamps left unresolved. Exactly
 * one full list is emitted per snapshot, so downstream always receives a complete replacement
 * rather than changes.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

class StaffRepositoryStoresCollector : FlowCollector<QuerySnapshot> {

    val collector: FlowCollector<List<StoreDoc>>

    private val repository: StaffRepository

    override suspend fun emit(value: QuerySnapshot) {
        // Documents that fail to decode are skipped.
        val docs: List<StoreDoc> = value.documents.mapNotNull {
            runCatching {
                val data = it.encodedData(ServerTimestampBehavior.NONE)
                val settings = DecodeSettingsImpl.Builder().buildDecodeSettings()
                val doc = decode(StoreDoc.serializer(), data, settings)
                // The ID is taken from the snapshot document, replacing whatever id the decoded
                // data held.
                doc.copy(id = it.id)
            }.getOrNull()
        }
        // sortedBy is stable, so stores with equal names keep their snapshot order.
        collector.emit(docs.sortedBy { it.name })
    }

    constructor(
        collector: FlowCollector<List<StoreDoc>>,
        repository: StaffRepository,
    ) {
        this.collector = collector
        this.repository = repository
    }
}
