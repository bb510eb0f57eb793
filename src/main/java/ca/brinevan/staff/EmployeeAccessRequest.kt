/*
 * Serializable request giving a uid a role, member stores and managed stores.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeAccessRequest(
    val uid: String, val role: String,
    val storeIds: List<String>, val managedStoreIds: List<String>
)
