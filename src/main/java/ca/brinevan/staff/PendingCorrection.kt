package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Every field is required when decoding.
 */
@Serializable data class PendingCorrection(val requestId: String, val storeId: String, val type: String, val date: String, val time: String, val reason: String)
