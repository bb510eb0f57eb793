/*
 * Adapts a flow of snapshots into a flow of shift lists. Each collect subscribes to the source
 * again and wraps the collector in MyShiftsMapCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyShiftsMapFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository,
): Flow<List<Shift>> {
    override suspend fun collect(collector: FlowCollector<List<Shift>>) {
        source.collect(MyShiftsMapCollector(collector, repository))
    }
}
