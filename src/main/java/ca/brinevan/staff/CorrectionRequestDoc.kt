/*
 * Serializable Firestore record of a correction request tied to an employee and a store.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.BaseTimestamp
import dev.gitlive.firebase.firestore.BaseTimestampSerializer
import dev.gitlive.firebase.firestore.Timestamp
import kotlinx.serialization.Serializable

/**
 * Defaults give pending status, type in, and a createdAt that the Firestore server sets at write
 * time.
 */
@Serializable
data class CorrectionRequestDoc(
    val employeeId: String = "",
    val storeId: String = "",
    val type: String = "in",
    val claimedLocalTime: String = "",
    val reason: String = "",
    val status: String = "pending",
    @Serializable(with = BaseTimestampSerializer::class)
    val createdAt: BaseTimestamp = Timestamp.ServerTimestamp
)
