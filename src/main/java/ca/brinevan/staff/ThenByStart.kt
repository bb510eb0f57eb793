/*
 * Keeps the wrapped comparator's order and falls back to comparing the documents' start values
 * only on ties.
 */
package ca.brinevan.staff

import kotlin.comparisons.compareValues

class ThenByStart(private val comparator: Comparator<Shift>) : Comparator<Shift> {
    override fun compare(a: Shift, b: Shift): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        return compareValues(a.doc.start, b.doc.start)
    }
}
