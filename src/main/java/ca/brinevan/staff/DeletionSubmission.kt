package ca.brinevan.staff

/**
 * State of a deletion request submission: its request id, whether it is in flight,
 * whether it was accepted, and an error message if it failed.
 */
data class DeletionSubmission(
    val requestId: String = "",
    val busy: Boolean = false,
    val accepted: Boolean = false,
    val error: String? = null,
)
