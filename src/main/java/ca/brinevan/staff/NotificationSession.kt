package ca.brinevan.staff

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-local auth callbacks and the last reported error. */
object NotificationSession {
    val error = MutableStateFlow<String?>(null)
    /**
     * Takes a callback that receives the failure message, or null on success; stays null until assigned.
     */
    var prepareSignOut: (((String?) -> Unit) -> Unit)? = null
    var refreshAfterAuthentication: (() -> Unit)? = null
}
