package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/**
 * Manager approval of a pending correction request. On failure it shows the
 * exception message, or "Approval failed" when there is none.
 */
internal suspend fun approveCorrection(
    repo: StaffRepository,
    req: CorrectionRequest,
    reviewError: MutableState<String?>,
) {
    try {
        repo.reviewCorrection(
            req.id,
            "approved",
            "Approved by manager",
        )
    } catch (e: Exception) {
        // Success never writes reviewError, so an earlier message stays until something else
        // clears it.
        reviewError.value = e.message ?: "Approval failed"
    }
}
