/*
 * Starts a chat named after the sole contact, or after the trimmed typed name for zero or several
 * contacts.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun newChatStart(
    create: suspend (
        List<EmployeeDoc>,
        String,
    ) -> Unit,
    contacts: List<EmployeeDoc>,
    nameState: MutableState<String>,
) {
    create(contacts, if (contacts.size == 1) contacts.first().displayName else nameState.value.trim())
}
