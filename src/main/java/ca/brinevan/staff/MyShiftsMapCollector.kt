/*
 * Turns each query snapshot into a sorted list of shifts and forwards it downstream, so every
 * snapshot yields one complete replacement list.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class MyShiftsMapCollector(
    private val collector: FlowCollector<List<Shift>>,
    private val repository: StaffRepository,
): FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Decoded shifts are ordered by localDate, and shifts on the same date are ordered by
        // start time.
        collector.emit(
            value.documents.mapNotNull { snapshot ->
                // Documents that fail to decode are skipped
                runCatching {
                    Shift(
                        id = snapshot.id,
                        doc = snapshot.data<ShiftDoc>(),
                    )
                }.getOrNull()
            }.sortedWith(
                comparator = MyShiftsThenByStartComparator(MyShiftsLocalDateComparator())
            )
        )
    }
}
