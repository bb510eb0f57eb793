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
internal object `ComposableSingletons$ToolsAndMeKt` {
/**
 * RowScope lambdas fill button content slots; the plain () -> Unit lambdas fill title, text or
 * label slots, and the two types are not interchangeable.
 */
internal val `lambda$-1380487176`: @Composable RowScope.() -> Unit = {
Text("Manage work links")
}
internal val `lambda$1619199137`: @Composable RowScope.() -> Unit = {
Text("Review missed clock requests")
}
internal val `lambda$957609664`: @Composable RowScope.() -> Unit = {
Text("Manage work locations")
}
internal val `lambda$296020191`: @Composable RowScope.() -> Unit = {
Text("Add employee account")
}
internal val `lambda$-365569282`: @Composable RowScope.() -> Unit = {
Text("Manage employee access")
}
internal val `lambda$1294465715`: @Composable RowScope.() -> Unit = {
Text("Change password")
}
internal val `lambda$-989850872`: @Composable RowScope.() -> Unit = {
Text("Privacy & account data")
}
/**
 * The error color marks this as the destructive entry among the account actions.
 */
internal val `lambda$-936434767`: @Composable RowScope.() -> Unit = {
Text("Delete my account", color = MaterialTheme.colorScheme.error)
}
internal val `lambda$-436482916`: @Composable RowScope.() -> Unit = {
Text("Sign out")
}
/**
 * "Close" and "Cancel" appear as separate values in several places; editing one leaves the others
 * unchanged.
 */
internal val `lambda$609140133`: @Composable RowScope.() -> Unit = {
Text("Close")
}
internal val `lambda$-1365036756`: @Composable () -> Unit = {
Text("Privacy & account data")
}
/**
 * This is the content of the TextButton in the data-use text, so renaming or removing it breaks
 * that button.
 */
internal val `lambda$789944352`: @Composable RowScope.() -> Unit = {
Text("Read data-use information")
}
/**
 * The column scrolls because the five paragraphs plus the button can be taller than a dialog on
 * small screens; spacedBy(12.dp) separates the paragraphs.
 */
internal val `lambda$1026470445`: @Composable () -> Unit = {
      Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    
        Text("M Crew is your employer’s staff app. It uses your account details, work assignments, schedules, attendance and messages to provide company services.")
    
        Text("Precise location is requested when you clock in or out. M Crew does not continuously track your background location.")
    
        Text("Chat and attachments use encrypted Matrix conversations. The company manages chat recovery. Signing out or uninstalling does not delete company records.")
    
        // This text describes deletion as requiring the current password; keep it in step with the
        // "Delete your account?" title and "Current password" label below.
        Text("To request deletion, open My Account → Delete my account and confirm your current password. Attendance, schedules and audit records are retained for company obligations. Deactivating access is not deletion.")
    
        Text("Backups normally expire after 30 days of successful backup operation; failures can delay this. Chat redaction cleanup has a 7-day server retention window. Read the full policy for retained records and copies held by others.")
    
        // trimEnd('/') keeps a base URL that ends in a slash from producing "//install" when
        // joined to the absolute path, so "base/" and "base" give the same link.
        TextButton(onClick = { openSystemBrowser(BackendSettings.baseUrl.trimEnd('/') + "/install/privacy.html") }, content = `lambda$789944352`)
      }
}
internal val `lambda$1739877481`: @Composable RowScope.() -> Unit = {
Text("Details saved")
}
internal val `lambda$-621095312`: @Composable () -> Unit = {
Text("Employee account created")
}
internal val `lambda$-671014042`: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val `lambda$-357158229`: @Composable () -> Unit = {
Text("Add employee")
}
internal val `lambda$-415520516`: @Composable () -> Unit = {
Text("Full name")
}
internal val `lambda$2089079347`: @Composable () -> Unit = {
Text("Username or email")
}
internal val `lambda$519398830`: @Composable RowScope.() -> Unit = {
Text("Close")
}
internal val `lambda$-105275147`: @Composable () -> Unit = {
Text("Missed clock requests")
}
internal val `lambda$-2133368387`: @Composable RowScope.() -> Unit = {
Text("Load more pending requests")
}
internal val `lambda$1465295528`: @Composable RowScope.() -> Unit = {
Text("Approve")
}
internal val `lambda$-1589599023`: @Composable RowScope.() -> Unit = {
Text("Reject")
}
internal val `lambda$-2135658550`: @Composable RowScope.() -> Unit = {
Text("Close")
}
internal val `lambda$-804466479`: @Composable () -> Unit = {
Text("Employee access")
}
internal val `lambda$1297110320`: @Composable RowScope.() -> Unit = {
Text("Restore employee account")
}
internal val `lambda$1545035977`: @Composable RowScope.() -> Unit = {
Text("Confirm restore")
}
internal val `lambda$216111254`: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val `lambda$798914809`: @Composable RowScope.() -> Unit = {
Text("Reset employee password")
}
internal val `lambda$-1768163767`: @Composable RowScope.() -> Unit = {
Text("Confirm password reset")
}
internal val `lambda$1197878806`: @Composable RowScope.() -> Unit = {
Text("Cancel reset")
}
internal val `lambda$-2016089424`: @Composable RowScope.() -> Unit = {
Text("Disable employee account")
}
internal val `lambda$-1736526645`: @Composable RowScope.() -> Unit = {
Text("Confirm disable")
}
internal val `lambda$1229515928`: @Composable RowScope.() -> Unit = {
Text("Keep account active")
}
internal val `lambda$-2012528387`: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val `lambda$424947800`: @Composable () -> Unit = {
Text("Change password")
}
internal val `lambda$-450342943`: @Composable RowScope.() -> Unit = {
Text("Cancel")
}
internal val `lambda$530124540`: @Composable () -> Unit = {
Text("Delete your account?")
}
internal val `lambda$-55375477`: @Composable () -> Unit = {
Text("Current password")
}
}
