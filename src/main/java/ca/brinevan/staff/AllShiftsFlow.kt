/*
 * Adapts a flow of query snapshots into a flow of sorted shift lists, with AllShiftsCollector
 * converting each snapshot.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllShiftsFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository,
) : Flow<List<Shift>> {
    override suspend fun collect(collector: FlowCollector<List<Shift>>) {
        source.collect(AllShiftsCollector(collector, repository))
    }
}
