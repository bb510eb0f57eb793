/*
 * Uses the wrapped comparator first and breaks its ties by the document's start, with nulls
 * sorting before non-null values.
 */
package ca.brinevan.staff

import kotlin.comparisons.compareValues

class MyShiftsThenByStartComparator(
    private val comparator: Comparator<Shift>
): Comparator<Shift> {
    override fun compare(o1: Shift, o2: Shift): Int {
        val result = comparator.compare(o1, o2)
        if (result != 0) return result

        return compareValues(o1.doc.start, o2.doc.start)
    }
}
