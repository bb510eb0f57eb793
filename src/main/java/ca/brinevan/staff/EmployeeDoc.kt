/*
 * Holds a serializable staff record whose defaults decode missing fields as an inactive staff
 * member, and derives management rights from the active flag, role and managed store list.
 */
package ca.brinevan.staff

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeDoc(
    val uid: String = "",
    val displayName: String = "",
    val avatarBase64: String = "",
    val email: String = "",
    val username: String = "",
    val role: String = "staff",
    val storeIds: List<String> = emptyList(),
    val managedStoreIds: List<String> = emptyList(),
    val active: Boolean = false,
) {
    /**
     * An active manager with an empty managed list gets false.
     */
    val canManage: Boolean
        get() = active && (role == "admin" || (role == "manager" && managedStoreIds.isNotEmpty()))

    /**
     * A manager must list this exact storeId; storeIds is ignored.
     */
    fun managesStore(storeId: String): Boolean =
        active && (role == "admin" || (role == "manager" && storeId in managedStoreIds))
}
