/*
 * Wraps a snapshot flow so that each collector receives employee lists decoded and sorted by
 * StaffDirectoryCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StaffDirectoryFlow(
    private val source: Flow<QuerySnapshot>,
    private val repository: StaffRepository,
) : Flow<List<EmployeeDoc>> {
    override suspend fun collect(collector: FlowCollector<List<EmployeeDoc>>) {
        source.collect(StaffDirectoryCollector(collector, repository))
    }
}
