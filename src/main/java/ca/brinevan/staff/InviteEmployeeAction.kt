/*
 * Turns the invite form's Compose state into a CreateEmployeeRequest and sends it to the
 * repository. On success it stores the result and clears both password fields. On failure it
 * stores the exception message in submitError. Either way, submitting is reset to false.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal class InviteEmployeeAction(
    private val repo: StaffRepository,
    private val role: MutableState<String>,
    private val storeId: MutableState<String>,
    private val name: MutableState<String>,
    private val username: MutableState<String>,
    private val initialPassword: MutableState<String>,
    private val created: MutableState<EmployeeCreateResult?>,
    private val repeatedPassword: MutableState<String>,
    private val submitError: MutableState<String?>,
    private val submitting: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Only the "manager" role gets a managed location. For example, role "manager" with
            // storeId "s1" gives ["s1"], and any other role gives an empty list.
            val managedLocationIds = if (role.value == "manager") listOf(storeId.value) else emptyList()
            // A blank storeId gives an empty location list, not [""]. The username is trimmed, but
            // the password is sent exactly as typed.
            val request = CreateEmployeeRequest(
                "",
                name.value,
                role.value,
                listOfNotNull(storeId.value.ifBlank { null }),
                managedLocationIds,
                username.value.trim(),
                initialPassword.value
            )
            val result = repo.createEmployee(request)
            // The stored result has its initialPassword replaced with an empty string, so the
            // password is not kept in created.
            created.value = result.copy(initialPassword = "")
            initialPassword.value = ""
            repeatedPassword.value = ""
        } catch (e: Exception) {
            submitError.value = e.message ?: "Could not create account"
        } finally {
            submitting.value = false
        }
    }
}
