/*
 * Serializable payload for creating an employee with a role, store access and an initial password.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

/**
 * When decoding, only managedStoreIds and username may be left out.
 */
@Serializable
data class CreateEmployeeRequest(
    val email: String,
    val displayName: String,
    val role: String,
    val storeIds: List<String>,
    val managedStoreIds: List<String> = emptyList(),
    val username: String? = null,
    val initialPassword: String,
)
