/*
 * Signs out by delegating directly to the repository.
 */
package ca.brinevan.staff

internal class SignOutAction(
    private val repo: StaffRepository
) {
    suspend fun run() {
        repo.signOut()
    }
}
