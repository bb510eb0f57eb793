/*
 * Adapts a Flow of query snapshots into a Flow of attendance event lists; collecting it collects
 * the source, and AttendanceHistoryCollector decodes each snapshot.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AttendanceHistoryFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository
) : Flow<List<AttendanceEvent>> {
    override suspend fun collect(collector: FlowCollector<List<AttendanceEvent>>) = source.collect(
        AttendanceHistoryCollector(collector, repository)
    )
}
