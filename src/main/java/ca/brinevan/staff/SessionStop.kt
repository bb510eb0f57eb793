package ca.brinevan.staff

/**
 * Suspends until the session's stop call returns.
 */
private suspend fun stopSession(session: AndroidMatrixSession) {
    session.stop()
}
