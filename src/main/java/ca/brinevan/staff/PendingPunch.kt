package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Private, so usable only in this file; a missing replaceOpenEventId decodes to the default.
 */
@Serializable
private data class PendingPunch(
    val requestId: String,
    val storeId: String,
    val type: String,
    val replaceOpenEventId: String = "",
)
