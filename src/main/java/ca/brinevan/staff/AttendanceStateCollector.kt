/*
 * Turns each snapshot of a staff member's attendance state document into an AttendanceStateDoc and
 * emits it, so collectors get a value even before the document exists.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import kotlinx.coroutines.flow.FlowCollector

internal class AttendanceStateCollector(
    private val collector: FlowCollector<AttendanceStateDoc>,
    private val uid: String
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        val doc = if (value.exists) {
            value.data(
                AttendanceStateDoc.serializer(),
                serverTimestampBehavior = ServerTimestampBehavior.NONE
            )
        } else {
            // No state document yet: defaults for everything but the uid
            AttendanceStateDoc(uid)
        }
        // Exactly one value is emitted for each incoming snapshot.
        collector.emit(doc)
    }
}
