/*
 * Suspends for the given milliseconds and serves as the wait step passed to the registerChatAlerts
 * overload.
 */
package ca.brinevan.staff

import kotlinx.coroutines.delay

internal suspend fun waitFor(delayMillis: Long) {
    delay(delayMillis)
}
