/*
 * Sends one stored clock punch to the repository, using the position supplied by the caller.
 */
package ca.brinevan.staff

suspend fun clockPunchAttempt(
    repo: StaffRepository,
    attempt: PendingPunch,
    position: LocationSample
): PunchResult {
    return repo.clockPunch(
        attempt.storeId,
        attempt.type,
        position,
        attempt.requestId,
        attempt.replaceOpenEventId
    )
}
