/*
 * Adapts a snapshot flow into a flow of sorted employee lists by wrapping each collector in an
 * EmployeeAccountsCollector when collection starts.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EmployeeAccountsMappedFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository,
) : Flow<List<EmployeeDoc>> {
    override suspend fun collect(collector: FlowCollector<List<EmployeeDoc>>) {
        source.collect(EmployeeAccountsCollector(collector, repository))
    }
}
