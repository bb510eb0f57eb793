package ca.brinevan.staff

import dev.gitlive.firebase.firestore.BaseTimestamp
import dev.gitlive.firebase.firestore.BaseTimestampSerializer
import dev.gitlive.firebase.firestore.Timestamp
import kotlinx.serialization.Serializable

/**
 * One attendance record. [serverAt] defaults to the server-timestamp placeholder.
 */
@Serializable
data class AttendanceDoc(
    val employeeId: String = "",
    val storeId: String = "",
    val clockLocationStoreId: String = "",
    val type: String = "in",
    val distanceMeters: Int = 0,
    @Serializable(with = BaseTimestampSerializer::class)
    val serverAt: BaseTimestamp = Timestamp.ServerTimestamp,
)
