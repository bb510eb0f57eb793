package ca.brinevan.staff

/**
 * Compares lowercased display names, so "adam" sorts before "Bob".
 */
internal class EmployeeNameOrder : Comparator<EmployeeDoc> {
    override fun compare(a: EmployeeDoc, b: EmployeeDoc): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
