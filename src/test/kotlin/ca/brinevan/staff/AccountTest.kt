package ca.brinevan.staff

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.AuthAccounts
import host.AppHost
import host.AppHost.show
import java.io.ByteArrayInputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

private const val PNG =
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AccountTest {
    @Before
    fun reset() {
        StaffBackendServer.reset()
        AccountDeletionNotice.message.value = null
    }

    private fun DesktopComposeUiTest.openAccount(): MainActivity {
        val activity = AppHost.launch()
        show(activity)
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("My account")
        onNodeWithText("My account").performClick()
        waitForText("Change password")
        return activity
    }

    private fun deletionRequests() = runBlocking {
        StaffBackendServer.db.collection("deletionRequests").get().documents
    }

    @Test
    fun tabsSwitchAndMyAccountOpensAndGoesBack() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("My account")
        onNodeWithText("Clock").assertIsSelected()
        onNodeWithText("Chats").performClick()
        onNodeWithText("Chats").assertIsSelected()
        // A first visit shows the new chat recovery key.
        waitForText("Continue to chats")
        onNodeWithText("Continue to chats").performClick()
        for (label in listOf("Schedule", "Tools", "Clock")) {
            onNode(hasText(label) and isSelectable()).performClick()
            onNode(hasText(label) and isSelectable()).assertIsSelected()
        }
        onNodeWithText("My account").performClick()
        waitForText("Site Admin")
        onNodeWithText("‹ Back").performClick()
        waitForNoText("‹ Back")
        onNodeWithText("Clock").assertIsSelected()
    }

    @Test
    fun pickedPhotoIsSavedShownAndRemoved() = runDesktopComposeUiTest(420, 860) {
        val activity = openAccount()
        onNodeWithText("Change photo").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://media/picked/1")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(Base64.getDecoder().decode(PNG)))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { StaffBackendServer.employee(ADMIN_UID)!!.avatarBase64 == PNG }
        waitForText("Remove photo")
        onNodeWithContentDescription("Site Admin profile photo").assertExists()
        onNodeWithText("Remove photo").performClick()
        waitFor { StaffBackendServer.employee(ADMIN_UID)!!.avatarBase64.isEmpty() }
    }

    @Test
    fun passwordChangeReplacesTheOldPassword() = runDesktopComposeUiTest(420, 860) {
        openAccount()
        onNodeWithText("Change password").performClick()
        onNodeWithText("Current password").performTextInput(ADMIN_PASSWORD)
        onNodeWithText("New password").performTextInput("Harbour-2027")
        onNodeWithText("Repeat new password").performTextInput("Harbour-2028")
        onNodeWithText("Save").assertIsNotEnabled()
        onNodeWithText("Repeat new password").performTextReplacement("Harbour-2027")
        onNodeWithText("Save").performClick()
        waitForNoText("Repeat new password")
        onNodeWithText("Sign out").performClick()
        waitForText("Welcome back")
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("Could not sign in.")
        onNodeWithText("Password").performTextReplacement("Harbour-2027")
        onNodeWithText("Sign in").performClick()
        waitForText("My account")
    }

    @Test
    fun wrongCurrentPasswordShowsTheError() = runDesktopComposeUiTest(420, 860) {
        openAccount()
        onNodeWithText("Change password").performClick()
        onNodeWithText("Current password").performTextInput("not-the-password")
        onNodeWithText("New password").performTextInput("Harbour-2027")
        onNodeWithText("Repeat new password").performTextInput("Harbour-2027")
        onNodeWithText("Save").performClick()
        waitForText("Could not change password. Check your current password and connection.")
        assertTrue(AuthAccounts.passwordMatches(ADMIN_UID, ADMIN_PASSWORD))
    }

    @Test
    fun privacyDialogOpensTheDataUsePage() = runDesktopComposeUiTest(420, 860) {
        val activity = openAccount()
        onNodeWithText("Privacy & account data").performClick()
        waitForText("Read data-use information")
        listOf("M Crew is your employer", "Precise location", "Chat and attachments", "To request deletion", "Backups normally")
            .forEach { onNodeWithText(it, substring = true).assertExists() }
        onNodeWithText("Read data-use information").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://staff-backend.example/install/privacy.html", opened.dataString)
    }

    @Test
    fun deletionRequestShowsItsReferenceAndTheLoginNotice() = runDesktopComposeUiTest(420, 860) {
        openAccount()
        onNodeWithText("Delete my account").performClick()
        onNodeWithText("Current password").performTextInput(ADMIN_PASSWORD)
        onNodeWithText("Request deletion").performClick()
        waitForText("Reference: DEL-")
        assertEquals(1, deletionRequests().size)
        onNodeWithText("Close").performClick()
        onNodeWithText("Sign out").performClick()
        waitForText("Welcome back")
        waitForText("Reference: DEL-")
    }

    @Test
    fun deletionWithAWrongPasswordRecordsNothing() = runDesktopComposeUiTest(420, 860) {
        openAccount()
        onNodeWithText("Delete my account").performClick()
        onNodeWithText("Current password").performTextInput("wrong-password")
        onNodeWithText("Request deletion").performClick()
        waitForText("Could not request deletion.")
        assertTrue(deletionRequests().isEmpty())
    }
}
