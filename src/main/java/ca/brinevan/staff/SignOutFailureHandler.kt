/*
 * Resumes a suspended caller with a failure message; isActive skips resuming after cancellation or
 * an earlier resume.
 */
package ca.brinevan.staff

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignOutFailureHandler(
    private val continuation: CancellableContinuation<String?>,
) : (String?) -> Unit {
    override operator fun invoke(message: String?) {
        if (continuation.isActive) {
            continuation.resume(message)
        }
    }
}
