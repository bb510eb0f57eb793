/*
 * Turns each Firestore query snapshot into a list of shifts. Every document is decoded as a
 * ShiftDoc, and the list is sorted before it goes to the wrapped collector.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class AllShiftsCollector(
    private val collector: FlowCollector<List<Shift>>,
    private val repository: StaffRepository,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents that fail to decode are skipped
        val shifts = value.documents.mapNotNull { snapshot ->
            runCatching {
                Shift(
                    id = snapshot.id,
                    doc = snapshot.data(ShiftDoc.serializer()),
                )
            }.getOrNull()
        }
        // Sorts by localDate first, and by start only among shifts on the same date.
        collector.emit(shifts.sortedWith(compareBy({ it.doc.localDate }, { it.doc.start })))
    }
}
