/*
 * Holds one process-wide nullable uid that stays null until assigned.
 */
package ca.brinevan.staff

object PasswordChangeSession {
    var uid: String? = null
}
