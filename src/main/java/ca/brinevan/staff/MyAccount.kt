/*
 * Builds the signed-in employee's account page and its three dialogs, chosen by a string held in
 * the page's state: password change, privacy text and account deletion. Sign-out runs
 * SignOutAction in the page's coroutine scope; if a deletion request was accepted first, its
 * notice is copied into AccountDeletionNotice before sign-out starts. The dialogs report back only
 * through callbacks: onClose sets the dialog string back to empty, and DeleteAccountDialog hands
 * its notice to onAccepted. In each try block here, cancellation is rethrown and any other failure
 * becomes a message shown under the form.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Short aliases for the label holders used below: appLabels supplies the page header, labels the
 * account and tool texts.
 */
private val appLabels = AppContent
private val labels = ToolsAndAccountLabels

/** The signed-in employee's own account: photo, password, data use, deletion and sign-out. */
@Composable
internal fun MyAccountPage(repo: StaffRepository, employee: EmployeeDoc, onBack: () -> Unit) {
    // Tied to this composition, so a running sign-out coroutine is cancelled when the page leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Names the open dialog; the when block at the end matches "password", "privacy" and "delete",
    // and any other value, the empty one included, shows no dialog.
    var dialog by remember { mutableStateOf("") }
    // Disables the sign-out button while the sign-out coroutine runs, so a second tap cannot start
    // another one.
    var signingOut by remember { mutableStateOf(false) }
    // Text of the last failed sign-out; cleared as soon as a new attempt starts.
    var signOutError by remember { mutableStateOf<String?>(null) }
    // Set once the backend accepted a deletion request; signing out then publishes it to the login screen.
    var deletionNotice by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = appLabels.myAccountBackLabel)
            appLabels.myAccountTitle()
        }
        ProfileAvatarEditor(repo, employee)
        Text(employee.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(employee.email, color = Palette.secondary)
        OutlinedButton(onClick = { dialog = "password" }, Modifier.fillMaxWidth(), content = labels.changePasswordLabel)
        OutlinedButton(onClick = { dialog = "privacy" }, Modifier.fillMaxWidth(), content = labels.privacyLabel)
        OutlinedButton(onClick = { dialog = "delete" }, Modifier.fillMaxWidth(), content = labels.deleteAccountLabel)
        // Stays on the page after the deletion dialog closes, so the request reference is still
        // visible.
        deletionNotice?.let { Text(it, color = Palette.secondary) }
        Button(
            onClick = {
                signingOut = true
                signOutError = null
                scope.launch {
                    try {
                        // Published before SignOutAction runs, so it is already set when sign-out
                        // completes; a sign-out that then fails leaves it published as well.
                        deletionNotice?.let { AccountDeletionNotice.message.value = it }
                        SignOutAction(repo).run()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope ends the coroutine quietly instead
                        // of showing an error.
                        throw e
                    } catch (e: Exception) {
                        // A failure without a message falls back to a generic retry prompt.
                        signOutError = e.message ?: "Could not sign out. Try again."
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button is always
                        // enabled again.
                        signingOut = false
                    }
                }
            },
            enabled = !signingOut,
            modifier = Modifier.fillMaxWidth(),
            content = labels.signOutLabel,
        )
        // The error sits below the sign-out button, inside the scrolling column.
        signOutError?.let { SyncError(it) }
    }
    // The dialogs are drawn after the column, outside its scroll, so they overlay the page.
    when (dialog) {
        "password" -> ChangePasswordDialog(repo, onClose = { dialog = "" })
        "privacy" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = { TextButton(onClick = { dialog = "" }, content = labels.closePrivacyLabel) },
            title = labels.privacyTitle,
            text = labels.privacyText,
        )
        "delete" -> DeleteAccountDialog(repo, onAccepted = { deletionNotice = it }, onClose = { dialog = "" })
    }
}

/**
 * Collects the current password and the new one twice, then submits through submitPasswordChange,
 * which receives every state holder and onClose. Save is enabled only when the current password is
 * non-empty, the new one passes validEmployeeInitialPassword and both copies match; while busy,
 * Save shows a saving label and neither dismissal closes the dialog.
 */
@Composable
private fun ChangePasswordDialog(repo: StaffRepository, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated vars so PasswordField and
    // submitPasswordChange read and write the same holders.
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val repeated = remember { mutableStateOf("") }
    // Empty means no error; any other text is shown under the fields.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Dismissal is blocked while busy, since closing would drop the dialog from composition and
    // cancel its submission scope.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        title = labels.changePasswordTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pairs each holder with its field label; the list order is the order on screen.
                listOf(current to "Current password", password to "New password", repeated to "Repeat new password")
                    .forEach { (field, label) -> PasswordField(field, label) }
                if (error.value.isNotEmpty()) SyncError(error.value)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch { submitPasswordChange(repo, onClose, current, password, repeated, error, busy) }
                },
                enabled = !busy.value && current.value.isNotEmpty() &&
                    validEmployeeInitialPassword(password.value) && password.value == repeated.value,
            ) { Text(if (busy.value) "Saving…" else "Save") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy.value, content = labels.cancelPasswordChangeLabel) },
    )
}

/**
 * Asks for the current password and files a deletion request through the repository. On success
 * the dialog switches in place to a receipt view with a single Close button and passes the notice
 * to onAccepted; submission keeps busy, accepted, error and the request id together so each update
 * copies the rest.
 */
@Composable
private fun DeleteAccountDialog(repo: StaffRepository, onAccepted: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // One request id per dialog, so a retried submission files the same request.
    var submission by remember { mutableStateOf(DeletionSubmission(requestId = newClientId())) }
    var password by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    // Outside taps do nothing while a request is in flight; once accepted, the dialog closes
    // normally.
    AlertDialog(
        onDismissRequest = { if (!submission.busy) onClose() },
        title = labels.deleteAccountTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // After acceptance the form is replaced by the notice, so the same request cannot
                // be filed again from this dialog.
                if (submission.accepted) {
                    Text(notice)
                } else {
                    Text("Your request goes to your employer. Attendance, schedules and audit records are retained.")
                    OutlinedTextField(
                        password, { password = it }, label = labels.currentPasswordLabel, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                // Only a failed request sets error, which leaves accepted false, so the error
                // appears under the form; the next attempt clears it.
                submission.error?.let { SyncError(it) }
            }
        },
        confirmButton = {
            if (submission.accepted) {
                TextButton(onClick = onClose) { Text("Close") }
            } else {
                TextButton(
                    onClick = {
                        submission = submission.copy(busy = true, error = null)
                        scope.launch {
                            try {
                                // coroutineScope runs the repository block as a child scope: its
                                // failure arrives here as an exception, and cancelling the
                                // dialog's scope cancels it too. Its result is the request
                                // reference.
                                val reference = coroutineScope(
                                    StaffRepositorySubmitAccountDeletionBlock(repo, password, submission.requestId)
                                )
                                // The reference is embedded in the text, e.g. a reference R1
                                // yields "Account deletion requested. Reference: R1".
                                notice = "Account deletion requested. Reference: $reference"
                                // The login screen reads the receipt under the empty key.
                                writeAccountDeletionReceipt("", notice)
                                // Hands the notice to MyAccountPage, which shows it and publishes
                                // it when the user signs out.
                                onAccepted(notice)
                                // Setting accepted last swaps the form for the receipt only after
                                // the receipt has been written and the page has been told.
                                submission = submission.copy(busy = false, accepted = true)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // Only busy and error change; the password stays filled so the
                                // user can correct it and retry.
                                submission = submission.copy(
                                    busy = false,
                                    error = "Could not request deletion. Check your password and connection.",
                                )
                            }
                        }
                    },
                    enabled = !submission.busy && password.isNotEmpty(),
                ) { Text("Request deletion", color = MaterialTheme.colorScheme.error) }
            }
        },
        dismissButton = {
            if (!submission.accepted) TextButton(onClick = onClose, enabled = !submission.busy) { Text("Cancel") }
        },
    )
}
