/*
 * Decodes each Firestore query snapshot into a list of attendance events, pairing every document's
 * id with its decoded body, and sends that list downstream; unresolved server timestamps are read
 * with ServerTimestampBehavior.NONE.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import kotlinx.coroutines.flow.FlowCollector

internal class AttendanceHistoryCollector(
    private val collector: FlowCollector<List<AttendanceEvent>>,
    private val repository: StaffRepository
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents that fail to decode are skipped
        val events = value.documents.mapNotNull { runCatching {
            AttendanceEvent(
                it.id,
                it.data(
                    AttendanceDoc.serializer(),
                    serverTimestampBehavior = ServerTimestampBehavior.NONE
                )
            )
        }.getOrNull() }
        // An empty snapshot, or one where no document decodes, still emits an empty list.
        collector.emit(events)
    }
}
