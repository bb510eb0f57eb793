/*
 * Holds one staff shift as a serializable record: text date and time fields, Long timestamps, a
 * timezone and a version.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits fields yields empty strings, zero
 * timestamps, version 1 and "America/Moncton".
 */
@Serializable
data class ShiftDoc(
    val employeeId: String = "",
    val storeId: String = "",
    val localDate: String = "",
    val start: String = "",
    val end: String = "",
    val notes: String = "",
    val endDate: String = "",
    val timezone: String = "America/Moncton",
    val startAtMs: Long = 0,
    val endAtMs: Long = 0,
    val version: Int = 1,
)
