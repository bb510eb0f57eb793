/*
 * Adapts a Flow of query snapshots into a Flow of tool lists. Each collect runs upstream again,
 * wrapping the caller's collector in a StaffRepositoryToolsCollector that decodes and orders each
 * snapshot.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffRepositoryToolsFlow : Flow<List<ToolLink>> {

    private val upstream: Flow<QuerySnapshot>

    private val repository: StaffRepository

    override suspend fun collect(collector: FlowCollector<List<ToolLink>>) {
        upstream.collect(StaffRepositoryToolsCollector(collector, repository))
    }

    constructor(
        upstream: Flow<QuerySnapshot>,
        repository: StaffRepository,
    ) {
        this.upstream = upstream
        this.repository = repository
    }
}
