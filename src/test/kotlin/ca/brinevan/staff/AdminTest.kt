/*
 * Drives the admin tools end to end in a Robolectric-hosted Compose UI against the in-process
 * StaffBackendServer. Before each test the backend is reset and one employee, staff1, is seeded
 * through the same createEmployee call the admin screen uses. Its uid is kept so tests can poll
 * the stored record directly. Each test launches the app, signs in as admin, opens an entry under
 * Tools and makes a change. It then usually signs out and signs back in as the affected employee,
 * so the change is proven on the real sign-in path. The helpers wait for text before acting
 * because screens load asynchronously.
 */
package ca.brinevan.staff

import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import host.AppHost
import host.AppHost.show
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

/**
 * Initial password of the seeded employee. It is also reused in the taken-username test as a
 * password the form accepts, so the request reaches the backend's username check.
 */
private const val STAFF_PASSWORD = "Harbour-staff-1"

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AdminTest {
    /**
     * Set in reset from the createEmployee result, so each test holds the uid of the record seeded
     * for it.
     */
    private lateinit var staffUid: String

    /** Seeds "Test Staff" (username staff1) as the backend does for an admin. */
    @Before
    fun reset() {
        // Resetting first clears employees left by earlier tests, so creating staff1 does not run
        // into the taken-username path.
        StaffBackendServer.reset()
        // The call is made on behalf of ADMIN_UID. It returns an untyped value, which is cast to a
        // map to read the new uid.
        val result = StaffBackendServer.call(
            "createEmployee",
            mapOf(
                "email" to "", "displayName" to "Test Staff", "role" to "staff", "storeIds" to listOf("store-harbour"),
                "username" to "staff1", "initialPassword" to STAFF_PASSWORD,
            ),
            ADMIN_UID,
        ) as Map<*, *>
        // If the result has no string uid, this cast throws and every test fails during setup.
        staffUid = result["uid"] as String
    }

    /**
     * After signing out, the login fields may still hold the previous text. Both are cleared so
     * signIn types into empty fields instead of adding to old input.
     */
    private fun DesktopComposeUiTest.freshSignIn(name: String, password: String) {
        waitForText("Welcome back")
        onNodeWithText("Username or email").performTextClearance()
        onNodeWithText("Password").performTextClearance()
        signIn(name, password)
    }

    /**
     * Waiting for My account first ensures sign-in has finished before the Tools menu is opened.
     */
    private fun DesktopComposeUiTest.open(entry: String) {
        waitForText("My account")
        onNodeWithText("Tools").performClick()
        onNodeWithText(entry).performClick()
    }

    private fun DesktopComposeUiTest.click(text: String) {
        waitForText(text)
        onNodeWithText(text).performClick()
    }

    /**
     * Fails the test through !! if the seeded employee is gone. It is used inside waitFor to poll
     * stored flags such as canManage and active.
     */
    private fun staff() = StaffBackendServer.employee(staffUid)!!

    @Test
    fun addEmployeeThenTheySignIn() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Add employee account")
        onNodeWithText("Full name").performTextInput("New Staff")
        onAllNodesWithText("Username or email").onFirst().performTextInput("staff2")
        onNodeWithText("Initial password").performTextInput("short")
        onNodeWithText("Repeat initial password").performTextInput("short")
        // With the five-letter password in both fields, the create button must stay disabled.
        onNodeWithText("Create account").assertIsNotEnabled()
        // performTextInput appends, so both fields now hold short-and-long, the password used for
        // the sign-in below.
        onNodeWithText("Initial password").performTextInput("-and-long")
        onNodeWithText("Repeat initial password").performTextInput("-and-long")
        click("Create account")
        waitForText("Employee account created")
        waitForText("Username: staff2")
        signOut()
        freshSignIn("staff2", "short-and-long")
        waitForText("My account")
    }

    @Test
    fun takenUsernameShowsTheError() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Add employee account")
        onNodeWithText("Full name").performTextInput("Other Staff")
        // Staff1 differs from the seeded staff1 only in letter case, so the expected error shows
        // usernames are compared without regard to case.
        onAllNodesWithText("Username or email").onFirst().performTextInput("Staff1")
        onNodeWithText("Initial password").performTextInput(STAFF_PASSWORD)
        onNodeWithText("Repeat initial password").performTextInput(STAFF_PASSWORD)
        click("Create account")
        waitForText("That username is taken.")
    }

    @Test
    fun managerAccessShowsTheManagerEntries() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Manage employee access")
        click("Test Staff")
        click("Manager")
        click("Manages Harbour Street")
        click("Save access")
        // Polls the stored record rather than the UI, so signing out cannot race the save.
        waitFor { staff().canManage }
        signOut()
        freshSignIn("staff1", STAFF_PASSWORD)
        waitForText("My account")
        onNodeWithText("Tools").performClick()
        // The test expects staff1's Tools menu to list the manager entries after the role change.
        // Waiting for one of them first confirms the menu has opened before the other is asserted.
        waitForText("Review missed clock requests")
        onNodeWithText("Manage employee access").assertExists()
    }

    @Test
    fun disableThenRestore() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Manage employee access")
        click("Test Staff")
        click("Disable employee account")
        click("Confirm disable")
        waitForText("Test Staff (disabled)")
        signOut()
        freshSignIn("staff1", STAFF_PASSWORD)
        // The disabled account is refused even with its correct password.
        waitForText("Could not sign in")
        freshSignIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Manage employee access")
        click("Test Staff (disabled)")
        click("Restore employee account")
        click("Confirm restore")
        waitFor { staff().active }
        signOut()
        freshSignIn("staff1", STAFF_PASSWORD)
        waitForText("My account")
    }

    @Test
    fun disablingEndsAnOpenSession() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn("staff1", STAFF_PASSWORD)
        waitForText("My account")
        // The admin disables the account from their own phone.
        StaffBackendServer.call("deactivateEmployee", mapOf("uid" to staffUid), ADMIN_UID)
        waitForText("Session ended")
    }

    @Test
    fun resetPasswordReplacesTheOldOne() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Manage employee access")
        click("Test Staff")
        click("Reset employee password")
        onNodeWithText("New password").performTextInput("Fresh-pass-2026")
        onNodeWithText("Repeat new password").performTextInput("Fresh-pass-2026")
        click("Confirm password reset")
        waitForText("Password updated")
        signOut()
        // The password that worked before the reset is now refused, and the new one is accepted
        // below.
        freshSignIn("staff1", STAFF_PASSWORD)
        waitForText("Could not sign in")
        freshSignIn("staff1", "Fresh-pass-2026")
        waitForText("My account")
    }

    @Test
    fun reviewMissedClockRequests() = runDesktopComposeUiTest(420, 860) {
        // Two pending requests for the seeded employee at the same store, one in and one out, are
        // written straight into the backend store before the app launches.
        val requests = StaffBackendServer.db.collection("correctionRequests")
        runBlocking {
            requests.document("req-in").set(CorrectionRequestDoc(staffUid, "store-harbour", "in", "2026-12-15 09:00", "Phone died"))
            requests.document("req-out").set(CorrectionRequestDoc(staffUid, "store-harbour", "out", "2026-12-15 17:30", "Forgot"))
        }
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        open("Review missed clock requests")
        // Waiting for the out request's claimed time ensures both cards are listed before acting.
        waitForText("Claimed time: 2026-12-15 17:30")
        // Approves the first card. The final assertion expects req-in approved, so the in request
        // is listed first.
        onAllNodesWithText("Approve").onFirst().performClick()
        // Waits until one card remains, so the Reject lookup below finds exactly one node.
        // onNodeWithText fails when several nodes match.
        waitFor { onAllNodes(hasText("Claimed time:", substring = true)).fetchSemanticsNodes().size == 1 }
        onNodeWithText("Reject").performClick()
        waitForText("No pending requests.")
        val repo = StaffRepository()
        val history = runBlocking { repo.attendanceHistory(staffUid).first() }
        // Only the approved in request produced an attendance event; the rejected out request
        // added none.
        assertEquals(listOf("in"), history.map { it.doc.type })
        // Maps each request id to its stored status for the comparison below.
        val mine = runBlocking { repo.myCorrectionRequests(staffUid).first() }.associate { it.id to it.doc.status }
        assertEquals(mapOf("req-in" to "approved", "req-out" to "rejected"), mine)
    }
}
