/*
 * Carries one Matrix timeline message for display, with pending and failed flags, an
 * event-or-transaction identifier, a timestamp, and optional media with its MIME type.
 */
package ca.brinevan.staff

import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.MediaSource

data class NativeMessage(
    val id: String,
    val text: String,
    val sender: String,
    val own: Boolean,
    val pending: Boolean,
    val failed: Boolean,
    val event: EventOrTransactionId,
    val timestamp: Long,
    val media: MediaSource? = null,
    val mimeType: String? = null,
)
