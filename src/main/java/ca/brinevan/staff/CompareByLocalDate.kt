/*
 * Orders shifts ascending by the localDate field of their documents.
 */
package ca.brinevan.staff

import kotlin.comparisons.compareValues

class CompareByLocalDate : Comparator<Shift> {
    override fun compare(a: Shift, b: Shift): Int {
        return compareValues(a.doc.localDate, b.doc.localDate)
    }
}
