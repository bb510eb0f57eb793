/*
 * Saves the form's shift through the repository and closes the sheet on success; on failure it
 * records a message and passes it to onError, and the saving flag is cleared either way.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/** Write the shift and close the sheet. An edit keeps its id; a new shift is written under [stableNewId]. */
internal suspend fun saveShiftAndClose(
    repo: StaffRepository,
    existing: Shift?,
    stableNewId: String,
    onClose: () -> Unit,
    onError: (String) -> Unit,
    employeeId: MutableState<String>,
    storeId: MutableState<String>,
    date: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    problem: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        // An end not after the start, compared as strings, marks the shift overnight; a new shift
        // expects version 0.
        repo.saveShift(
            ShiftRequest(
                shiftId = existing?.id ?: stableNewId,
                employeeId = employeeId.value,
                storeId = storeId.value,
                localDate = date.value,
                start = start.value,
                end = end.value,
                overnight = end.value <= start.value,
                expectedVersion = existing?.doc?.version ?: 0,
            ),
        )
        onClose()
    } catch (e: Exception) {
        // Fallback text keeps the non-null assertion below from throwing.
        problem.value = e.message ?: "Shift not saved"
        onError(problem.value!!)
    } finally {
        saving.value = false
    }
}
