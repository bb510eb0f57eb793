/*
 * Adapts a snapshot flow into a flow of room lists by wrapping each collector in a RoomsCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoomsFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository,
) : Flow<List<Room>> {
    override suspend fun collect(collector: FlowCollector<List<Room>>) {
        source.collect(RoomsCollector(collector, repository))
    }
}
