package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/**
 * The matching rejection path. On failure it shows the exception message, or
 * "Rejection failed" when there is none.
 */
internal suspend fun rejectCorrection(
    repo: StaffRepository,
    req: CorrectionRequest,
    reviewError: MutableState<String?>,
) {
    try {
        repo.reviewCorrection(
            req.id,
            "rejected",
            "Rejected by manager",
        )
    } catch (e: Exception) {
        // Same handling as approval; only the status, note and fallback text differ.
        reviewError.value = e.message ?: "Rejection failed"
    }
}
