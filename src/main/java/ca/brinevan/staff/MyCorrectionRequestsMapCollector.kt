/*
 * Decodes every document of a query snapshot into a CorrectionRequestDoc and pairs it with the
 * document id. The whole list goes downstream as one emission, so an empty snapshot emits an empty
 * list.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

class MyCorrectionRequestsMapCollector(
    private val collector: FlowCollector<List<CorrectionRequest>>
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // With ESTIMATE, pending server timestamps are read as local estimates instead of being
        // left empty.
        val list = value.documents.map { doc ->
            decode(
                CorrectionRequestDoc.serializer(),
                doc.encodedData(ServerTimestampBehavior.ESTIMATE),
                DecodeSettingsImpl.Builder().buildDecodeSettings()
            ).let { docData -> CorrectionRequest(doc.id, docData) }
        }
        collector.emit(list)
    }
}
