/*
 * Suspends until the given session's stop call returns.
 */
package ca.brinevan.staff

internal suspend fun stopSession(session: AndroidMatrixSession) {
    session.stop()
}
