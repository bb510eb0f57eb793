/*
 * Registers an HTTP pusher on the Matrix homeserver that delivers to the configured gateway URL,
 * identified by the configured push key and this app ID.
 */
package ca.brinevan.staff

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.HttpPusherData
import org.matrix.rustcomponents.sdk.PushFormat
import org.matrix.rustcomponents.sdk.PusherIdentifiers
import org.matrix.rustcomponents.sdk.PusherKind

internal suspend fun registerPusher(client: Client, config: MatrixPushConfig) {
    val identifiers = PusherIdentifiers(
        pushkey = config.pushKey,
        appId = "ca.brinevan.staff",
    )
    // With the event-ID-only format, pushes carry event identifiers rather than message content.
    val kind = PusherKind.Http(
        data = HttpPusherData(
            url = config.gatewayUrl,
            format = PushFormat.EVENT_ID_ONLY,
            defaultPayload = null,
        ),
    )
    client.setPusher(
        identifiers,
        kind,
        "Example Co Staff",
        "Staff Android",
        null,
        "en",
        false,
    )
}
