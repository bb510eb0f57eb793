/*
 * Serializable result of creating an employee; username and initialPassword may be omitted when
 * decoding.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeCreateResult(
    val uid: String, val email: String, val instructions: String,
    val username: String = "", val initialPassword: String = ""
)
