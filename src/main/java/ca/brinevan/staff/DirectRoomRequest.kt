package ca.brinevan.staff

import kotlinx.serialization.Serializable

// Request for a direct room with the user identified by otherUid.
@Serializable
data class DirectRoomRequest(
    val otherUid: String,
)
