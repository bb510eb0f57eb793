package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every snapshot collected from the source becomes one decoded, sorted employee list.
 */
internal class EmployeeAccountsMappedFlow(
    private val `$this_unsafeTransform`: Flow<QuerySnapshot>,
    private val `this$0`: StaffRepository,
) : Flow<List<EmployeeDoc>> {
    override suspend fun collect(collector: FlowCollector<List<EmployeeDoc>>) {
        `$this_unsafeTransform`.collect(EmployeeAccountsCollector(collector, `this$0`))
    }
}
