/*
 * Wraps a snapshot flow so that collecting it yields tool lists converted by AllToolsCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllToolsFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<ToolLink>> {
    override suspend fun collect(collector: FlowCollector<List<ToolLink>>) {
        source.collect(AllToolsCollector(collector))
    }
}
