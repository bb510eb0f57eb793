package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/**
 * Directly reset the selected employee's password with the manager-typed value.
 * The dialog clears its password fields immediately after the backend confirms
 * the reset.
 */
internal suspend fun resetEmployeePassword(
    repo: StaffRepository,
    selected: MutableState<EmployeeDoc?>,
    newPassword: MutableState<String>,
    passwordUpdated: MutableState<Boolean>,
    confirmReset: MutableState<Boolean>,
    repeatedPassword: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Requires a selected employee; a null here throws inside the try and is reported through
        // the catch below.
        val target = selected.value!!.uid
        repo.resetEmployeePassword(target, newPassword.value)
        passwordUpdated.value = true
        confirmReset.value = false
        // Cleared only after the backend call returns; on failure the typed passwords stay for a
        // retry.
        newPassword.value = ""
        repeatedPassword.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Could not reset password"
    } finally {
        busy.value = false
    }
}
