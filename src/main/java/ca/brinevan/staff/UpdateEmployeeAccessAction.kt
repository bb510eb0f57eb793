/*
 * Sends the selected employee's role, locations and managed locations to the repository, then
 * clears the selection. Failures are reported through error, and busy is reset to false either
 * way.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal class UpdateEmployeeAccessAction(
    private val repo: StaffRepository,
    private val selected: MutableState<EmployeeDoc?>,
    private val role: MutableState<String>,
    private val locations: MutableState<List<String>>,
    private val managed: MutableState<List<String>>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            val request = EmployeeAccessRequest(
                selected.value!!.uid,
                role.value,
                locations.value,
                managed.value
            )
            repo.updateEmployeeAccess(request)
            // The selection is cleared only after the update returns, so a failed update leaves it
            // in place for a retry.
            selected.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "Could not update access"
        } finally {
            busy.value = false
        }
    }
}
