package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Private to this file; every field is required when decoding.
 */
@Serializable private data class PendingCorrection(val requestId: String, val storeId: String, val type: String, val date: String, val time: String, val reason: String)
