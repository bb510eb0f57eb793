/*
 * Bundles a shift's employee, store, date, start and end times, notes and version into one
 * serializable record.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of input when decoding.
 */
@Serializable
data class ShiftRequest(
    val shiftId: String = "",
    val employeeId: String,
    val storeId: String,
    val localDate: String,
    val start: String,
    val end: String,
    val notes: String = "",
    val overnight: Boolean = false,
    val expectedVersion: Int = 0,
)
