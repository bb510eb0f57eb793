/*
 * Wraps a document snapshot flow so that cached snapshots of a missing document are dropped and
 * all other snapshots pass through.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyProfileFilterFlow(
    private val source: Flow<DocumentSnapshot>
) : Flow<DocumentSnapshot> {
    override suspend fun collect(collector: FlowCollector<DocumentSnapshot>) {
        source.collect(MyProfileFilterCollector(collector))
    }
}
