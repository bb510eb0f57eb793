/*
 * Nullable callback slots, assigned by MainActivity, for clearing read notifications and for
 * updating and revisioning the badge; callers must handle null.
 */
package ca.brinevan.staff

object MatrixReadNotifications {
    var clearRead: ((String, List<String>) -> Unit)? = null
    var updateBadge: ((String, Int, Long, Set<String>) -> Unit)? = null
    var badgeRevision: (() -> Long)? = null
}
