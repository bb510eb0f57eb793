/*
 * Suspends, checking every 250 ms, until the client returns the room.
 */
package ca.brinevan.staff

import kotlinx.coroutines.delay
import org.matrix.rustcomponents.sdk.Client

internal suspend fun waitForRoom(client: Client, roomId: String) {
    while (client.getRoom(roomId) == null) {
        delay(250)
    }
}
