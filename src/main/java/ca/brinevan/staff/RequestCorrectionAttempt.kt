/*
 * Sends a stored correction to the repository, joining its date and time with a single space.
 */
package ca.brinevan.staff

suspend fun requestCorrectionAttempt(repo: StaffRepository, correction: PendingCorrection) {
    repo.requestCorrection(
        correction.requestId,
        correction.storeId,
        correction.type,
        "${correction.date} ${correction.time}",
        correction.reason
    )
}
