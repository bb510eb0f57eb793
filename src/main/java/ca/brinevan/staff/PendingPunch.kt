package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * A missing replaceOpenEventId decodes to the default.
 */
@Serializable
data class PendingPunch(
    val requestId: String,
    val storeId: String,
    val type: String,
    val replaceOpenEventId: String = "",
)
