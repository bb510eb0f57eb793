/*
 * Guards chat work against a changed account or a superseded request, and retries alert
 * registration under those same checks.
 */
package ca.brinevan.staff

import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

/**
 * Clears the destination only when it belongs to requestId; otherwise, including when it is null,
 * it is returned unchanged.
 */
internal fun consumeChatDestination(current: ChatDestination?, requestId: Long): ChatDestination? {
    return if (current?.requestId == requestId) null else current
}

internal suspend fun <G> authenticatedChatGrant(ownerUid: String, currentUid: () -> String?,
    load: suspend () -> G): G {
    if (currentUid() != ownerUid) throw IllegalStateException("Chat account changed.")
    val result = load()
    // Rechecked because the account can change while load suspends; the loaded result is then
    // discarded.
    if (currentUid() != ownerUid) throw IllegalStateException("Chat account changed.")
    return result
}

/**
 * Registers chat alerts, retrying up to seven times with exponential backoff.
 *
 * Re-checks [isCurrent] around every attempt and rethrows coroutine cancellation.
 */
internal suspend fun registerChatAlerts(isCurrent: () -> Boolean,
    register: suspend () -> Unit, wait: suspend (Long) -> Unit): Boolean {
    repeat(7) { attempt ->
        kotlin.coroutines.coroutineContext.ensureActive()
        if (!isCurrent()) return false
        try {
            register()
            kotlin.coroutines.coroutineContext.ensureActive()
            return isCurrent()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (caught: Exception) {
            // Failed attempt; retried below after a backoff.
        }
        if (!isCurrent() || attempt == 6) return false
        // Waits 5,000 ms after attempt 0, doubling to 160,000 ms after attempt 5; attempt 6 never
        // waits.
        wait(5_000L shl attempt)
    }
    return false
}
