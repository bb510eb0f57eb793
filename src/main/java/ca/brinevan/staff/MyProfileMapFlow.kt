/*
 * Wraps a document snapshot flow so that collecting it maps each snapshot to a nullable
 * EmployeeDoc through MyProfileMapCollector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyProfileMapFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<EmployeeDoc?> {
    override suspend fun collect(collector: FlowCollector<EmployeeDoc?>) {
        source.collect(MyProfileMapCollector(collector))
    }
}
