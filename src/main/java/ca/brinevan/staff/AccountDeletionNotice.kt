package ca.brinevan.staff

import kotlinx.coroutines.flow.MutableStateFlow

/** The deletion notice for the login screen, published when a deleting account signs out. */
object AccountDeletionNotice {
    val message = MutableStateFlow<String?>(null)
}
