/*
 * Turns each Firestore query snapshot into a sorted list of shifts for the downstream collector.
 * Every document is decoded as a ShiftDoc and paired with its id. The list is then sorted by
 * localDate, with start breaking ties.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot

import kotlinx.coroutines.flow.FlowCollector

class ShiftsMapCollector(
    private val collector: FlowCollector<List<Shift>>,
    private val repository: StaffRepository,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        // Documents that fail to decode are skipped
        val shifts = value.documents
            .mapNotNull { snapshot ->
                runCatching {
                    val data = snapshot.data<ShiftDoc>()
                    Shift(snapshot.id, data)
                }.getOrNull()
            }
            .sortedWith(ThenByStart(CompareByLocalDate()))

        collector.emit(shifts)
    }
}
