/*
 * Reactivates the selected employee through the repository, then clears the selection and the
 * confirm flag. Failures are reported through error, and busy is reset in every case.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal class ReactivateEmployeeAction(
    private val repo: StaffRepository,
    private val selected: MutableState<EmployeeDoc?>,
    private val confirmEnable: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // A null selection throws here and is caught like any repository failure.
            val uid = selected.value!!.uid
            repo.reactivateEmployee(uid)
            selected.value = null
            confirmEnable.value = false
        } catch (e: Exception) {
            error.value = e.message ?: "Could not restore account. Please retry."
        } finally {
            busy.value = false
        }
    }
}
