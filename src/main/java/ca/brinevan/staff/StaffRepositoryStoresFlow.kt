/*
 * Adapts a Flow of query snapshots into a Flow of store lists. Each collect starts a fresh
 * upstream collection and wraps the caller's collector in a StaffRepositoryStoresCollector, which
 * decodes and sorts each snapshot.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffRepositoryStoresFlow : Flow<List<StoreDoc>> {

    private val upstream: Flow<QuerySnapshot>

    private val repository: StaffRepository

    override suspend fun collect(collector: FlowCollector<List<StoreDoc>>) {
        upstream.collect(StaffRepositoryStoresCollector(collector, repository))
    }

    constructor(
        upstream: Flow<QuerySnapshot>,
        repository: StaffRepository,
    ) {
        this.upstream = upstream
        this.repository = repository
    }
}
