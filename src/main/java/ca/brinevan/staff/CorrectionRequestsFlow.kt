/*
 * Adapts a Flow of query snapshots into a Flow of pending correction request lists; each collect
 * call collects the source through CorrectionRequestsCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CorrectionRequestsFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository
) : Flow<List<CorrectionRequest>> {
    override suspend fun collect(collector: FlowCollector<List<CorrectionRequest>>) = source.collect(
        CorrectionRequestsCollector(collector, repository)
    )
}
