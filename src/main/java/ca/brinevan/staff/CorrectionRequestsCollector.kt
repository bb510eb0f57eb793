/*
 * Decodes each correction request query snapshot into CorrectionRequest values and emits only
 * those whose status is exactly "pending", so a request drops out once a snapshot shows any other
 * status.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import kotlinx.coroutines.flow.FlowCollector

internal class CorrectionRequestsCollector(
    private val collector: FlowCollector<List<CorrectionRequest>>,
    private val repository: StaffRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents that fail to decode are skipped; only pending requests are kept
        val requests = value.documents.mapNotNull { runCatching {
            CorrectionRequest(
                it.id,
                it.data(
                    CorrectionRequestDoc.serializer(),
                    serverTimestampBehavior = ServerTimestampBehavior.NONE
                )
            )
        }.getOrNull() }.filter { it.doc.status == "pending" }
        // When nothing decodes or nothing is pending, an empty list is emitted.
        collector.emit(requests)
    }
}
