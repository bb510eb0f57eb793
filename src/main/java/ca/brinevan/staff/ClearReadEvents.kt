package ca.brinevan.staff

internal class ClearReadEvents(private val user: EmployeeDoc, private val readEvents: List<String>) {
    /** Passes the read events of the user to the registered clear-read callback, if any. */
    suspend operator fun invoke() {
        // Does nothing when no callback is registered.
        MatrixReadNotifications.clearRead?.invoke(user.uid, readEvents)
    }
}
