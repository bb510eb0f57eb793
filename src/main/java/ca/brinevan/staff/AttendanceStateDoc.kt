/*
 * Serializable attendance record per employee and store; every field has a default, so a decoded
 * record's status falls back to "out" when absent.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceStateDoc(
    val employeeId: String = "",
    val storeId: String = "",
    val status: String = "out",
    val lastEventId: String = "",
    val lastCorrectionId: String = ""
)
