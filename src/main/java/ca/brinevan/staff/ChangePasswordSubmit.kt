package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Submit a password change with the current and new password.
 *
 *   - success closes the dialog
 *   - `PasswordChangedSignInRequired` clears the password fields and shows its
 *     message inline
 *   - any other failure shows a generic inline error
 *
 * Cancellation is rethrown; the action is re-enabled in every case.
 */
internal suspend fun submitPasswordChange(
    repo: StaffRepository,
    onClose: () -> Unit,
    current: MutableState<String>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // onClose runs only if this returns, so any failure keeps the dialog open.
        repo.changePassword(current.value, password.value)
        onClose()
    } catch (e: PasswordChangedSignInRequired) {
        // Clear all credential fields.
        current.value = ""
        password.value = ""
        repeated.value = ""
        error.value = e.message.orEmpty()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing the generic error; this
        // catch must stay ahead of the Exception catch.
        throw e
    } catch (e: Exception) {
        error.value = "Could not change password. Check your current password and connection."
    } finally {
        // Runs on cancellation too, so the action is never left disabled.
        busy.value = false
    }
}
