/*
 * Holds fixed English captions and one scrolling privacy notice as composable lambdas that screens
 * plug into Compose slots. Lambdas typed RowScope.() -> Unit match the content slot of buttons
 * such as TextButton, which the privacy notice itself does with its policy link. Lambdas typed ()
 * -> Unit match slots that take no receiver, such as dialog titles and text-field labels. Because
 * they are vals of a singleton object, each lambda is built once, when the object is first used,
 * and the same instance is handed out every time. No state is kept here; the only side effect is
 * the browser call behind the policy link.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content used by the ToolsAndMe screens (button labels, dialog titles and texts).
internal object ToolsAndAccountLabels {
/**
 * The RowScope receiver lets this be passed directly as a button's content argument; the same
 * pattern holds for every RowScope label below.
 */
internal val manageLinksLabel: @Composable RowScope.() -> Unit = {
Text("Manage work links")
}
internal val reviewCorrectionsLabel: @Composable RowScope.() -> Unit = {
Text("Review missed clock requests")
}
internal val manageLocationsLabel: @Composable RowScope.() -> Unit = {
Text("Manage work locations")
}
internal val addEmployeeLabel: @Composable RowScope.() -> Unit = {
Text("Add employee account")
}
internal val manageAccessLabel: @Composable RowScope.() -> Unit = {
Text("Manage employee access")
}
internal val changePasswordLabel: @Composable RowScope.() -> Unit = {
Text("Change password")
}
internal val privacyLabel: @Composable RowScope.() -> Unit = {
Text("Privacy & account data")
}
/**
 * The colour is read from the theme's error slot at composition, so it follows the active colour
 * scheme and sets this destructive action apart from the others.
 */
internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
Text("Delete my account", color = MaterialTheme.colorScheme.error)
}
internal val signOutLabel: @Composable RowScope.() -> Unit = {
Text("Sign out")
}
internal val closePrivacyLabel: @Composable RowScope.() -> Unit = {
Text("Close")
}
/**
 * Same wording as privacyLabel, but with no RowScope receiver, so it fits a slot that supplies no
 * row, like a dialog title.
 */
internal val privacyTitle: @Composable () -> Unit = {
Text("Privacy & account data")
}
internal val readPrivacyPolicyLabel: @Composable RowScope.() -> Unit = {
Text("Read data-use information")
}
/**
 * Paragraphs stack with 12 dp gaps inside a column that scrolls vertically, so the notice stays
 * readable when the space is shorter than its text; rememberScrollState keeps the scroll offset
 * across recompositions.
 */
internal val privacyText: @Composable () -> Unit = {
      Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    
        Text("M Crew is your employer’s staff app. It uses your account details, work assignments, schedules, attendance and messages to provide company services.")
    
        Text("Precise location is requested when you clock in or out. M Crew does not continuously track your background location.")
    
        Text("Chat and attachments use encrypted Matrix conversations. The company manages chat recovery. Signing out or uninstalling does not delete company records.")
    
        Text("To request deletion, open My Account → Delete my account and confirm your current password. Attendance, schedules and audit records are retained for company obligations. Deactivating access is not deletion.")
    
        Text("Backups normally expire after 30 days of successful backup operation; failures can delay this. Chat redaction cleanup has a 7-day server retention window. Read the full policy for retained records and copies held by others.")
    
        // trimEnd strips every trailing slash from the base before the path is appended, so a base
        // ending in one slash or several still yields a single separator rather than an empty path
        // segment. The address is built at click time, so it uses whatever BackendSettings.baseUrl
        // holds then.
        TextButton(onClick = { openSystemBrowser(BackendSettings.baseUrl.trimEnd('/') + "/install/privacy.html") }, content = readPrivacyPolicyLabel)
      }
}
internal val detailsSavedLabel: @Composable RowScope.() -> Unit = {
Text("Details saved")
}
internal val employeeCreatedTitle: @Composable () -> Unit = {
Text("Employee account created")
}
internal val cancelAddEmployeeLabel: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val addEmployeeTitle: @Composable () -> Unit = {
Text("Add employee")
}
/**
 * The plain () -> Unit form fits a text-field label slot, which takes no row receiver.
 */
internal val fullNameLabel: @Composable () -> Unit = {
Text("Full name")
}
internal val usernameLabel: @Composable () -> Unit = {
Text("Username or email")
}
internal val closeEmployeeCreatedLabel: @Composable RowScope.() -> Unit = {
Text("Close")
}
internal val correctionReviewTitle: @Composable () -> Unit = {
Text("Missed clock requests")
}
internal val loadMoreCorrectionsLabel: @Composable RowScope.() -> Unit = {
Text("Load more pending requests")
}
internal val approveLabel: @Composable RowScope.() -> Unit = {
Text("Approve")
}
internal val rejectLabel: @Composable RowScope.() -> Unit = {
Text("Reject")
}
internal val closeCorrectionReviewLabel: @Composable RowScope.() -> Unit = {
Text("Close")
}
internal val employeeAccessTitle: @Composable () -> Unit = {
Text("Employee access")
}
internal val restoreEmployeeLabel: @Composable RowScope.() -> Unit = {
Text("Restore employee account")
}
/**
 * Each access action here (restore, reset and disable) has its own confirm caption and a separate
 * back-out caption.
 */
internal val confirmRestoreLabel: @Composable RowScope.() -> Unit = {
Text("Confirm restore")
}
internal val cancelRestoreLabel: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val resetPasswordLabel: @Composable RowScope.() -> Unit = {
Text("Reset employee password")
}
internal val confirmResetLabel: @Composable RowScope.() -> Unit = {
Text("Confirm password reset")
}
internal val cancelResetLabel: @Composable RowScope.() -> Unit = {
Text("Cancel reset")
}
internal val disableEmployeeLabel: @Composable RowScope.() -> Unit = {
Text("Disable employee account")
}
internal val confirmDisableLabel: @Composable RowScope.() -> Unit = {
Text("Confirm disable")
}
internal val keepActiveLabel: @Composable RowScope.() -> Unit = {
Text("Keep account active")
}
internal val cancelAccessLabel: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val changePasswordTitle: @Composable () -> Unit = {
Text("Change password")
}
internal val cancelPasswordChangeLabel: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val deleteAccountTitle: @Composable () -> Unit = {
Text("Delete your account?")
}
/**
 * This labels the current-password field, which the privacy notice says must be confirmed to
 * request account deletion.
 */
internal val currentPasswordLabel: @Composable () -> Unit = {
Text("Current password")
}
}
