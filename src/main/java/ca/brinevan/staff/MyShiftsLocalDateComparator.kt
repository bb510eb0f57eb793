/*
 * Orders shifts by their document's localDate, with null dates first.
 */
package ca.brinevan.staff

import kotlin.comparisons.compareValues

class MyShiftsLocalDateComparator: Comparator<Shift> {
    override fun compare(o1: Shift, o2: Shift): Int = compareValues(o1.doc.localDate, o2.doc.localDate)
}
