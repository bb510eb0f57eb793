/*
 * Wraps a flow of query snapshots so that collecting it turns each snapshot into a list of
 * correction requests through MyCorrectionRequestsMapCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyCorrectionRequestsMapFlow(
    private val source: Flow<QuerySnapshot>
) : Flow<List<CorrectionRequest>> {
    override suspend fun collect(collector: FlowCollector<List<CorrectionRequest>>) {
        source.collect(MyCorrectionRequestsMapCollector(collector))
    }
}
