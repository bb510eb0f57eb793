/*
 * Removes a shift through the repository at its known version, and closes the sheet only if that
 * succeeds.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/** Remove the shift and close the sheet. */
internal suspend fun removeShiftAndClose(
    repo: StaffRepository,
    existing: Shift,
    onClose: () -> Unit,
    problem: MutableState<String?>,
    saving: MutableState<Boolean>,
    removing: MutableState<Boolean>,
) {
    try {
        repo.removeShift(existing.id, existing.doc.version)
        onClose()
    } catch (e: Exception) {
        problem.value = e.message
    } finally {
        // Both flags are reset whether removal succeeded or failed.
        saving.value = false
        removing.value = false
    }
}
