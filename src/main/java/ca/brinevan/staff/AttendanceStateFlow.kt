/*
 * Wraps a Flow of document snapshots so that collecting it yields AttendanceStateDoc values,
 * passing the uid along to build defaults for a missing document.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AttendanceStateFlow(
    private val source: Flow<DocumentSnapshot>,
    private val uid: String
) : Flow<AttendanceStateDoc> {
    override suspend fun collect(collector: FlowCollector<AttendanceStateDoc>) = source
        .collect(AttendanceStateCollector(collector, uid))
}
