package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/**
 * Deactivate the selected employee account. The selected detail and the
 * confirmation close after a successful backend mutation.
 */
internal suspend fun deactivateEmployee(
    repo: StaffRepository,
    selected: MutableState<EmployeeDoc?>,
    confirmDisable: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The uid is read before selected is cleared; a null selection throws into the catch.
        val target = selected.value!!.uid
        repo.deactivateEmployee(target)
        // Reached only on success, so a failure keeps the detail and confirmation open beside the
        // error.
        selected.value = null
        confirmDisable.value = false
    } catch (e: Exception) {
        error.value = e.message ?: "Could not disable account"
    } finally {
        busy.value = false
    }
}
