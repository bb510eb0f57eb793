/*
 * Tests the login screen and holds helpers used across the package's tests: admin credentials,
 * form sign-in, polling waits and a direct sign-out. Every wait polls for up to ten seconds and
 * fails the test if it times out. Each test resets the backend and launches the app. It then
 * checks the button's enabled state, sign-in by email or username, the wrong-password error, or an
 * inactive account.
 */
package ca.brinevan.staff

import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import host.AppHost
import host.AppHost.show
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

const val ADMIN_EMAIL = "admin@brinevan.example"
const val ADMIN_PASSWORD = "CrewAdmin-2026"
/**
 * Uid of the seeded admin. PushTest matches it against device tokens and the push configuration.
 */
const val ADMIN_UID = "seedadmin0000000000000000001"

/** Types into the login form and taps Sign in. */
@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.signIn(name: String, password: String) {
    onNodeWithText("Username or email").performTextInput(name)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
}

@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.waitForText(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.waitForNoText(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

/** Waits until [condition] holds, draining the main looper before each look, as it may read state outside Compose. */
@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.waitFor(condition: () -> Boolean) = waitUntil(timeoutMillis = 10_000) { waitForIdle(); condition() }

@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.signOut() {
    FirebaseAuth.getInstance().signOut()
    waitForText("Welcome back")
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SignInTest {
    @Before
    fun reset() = StaffBackendServer.reset()

    @Test
    fun startShowsTheLoginScreen() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        onNodeWithText("Welcome back").assertExists()
        // Sign in stays disabled until both fields hold text: a username alone is not enough, and
        // a one-character password enables it.
        onNodeWithText("Sign in").assertIsNotEnabled()
        onNodeWithText("Username or email").performTextInput(ADMIN_EMAIL)
        onNodeWithText("Sign in").assertIsNotEnabled()
        onNodeWithText("Password").performTextInput("x")
        onNodeWithText("Sign in").assertIsEnabled()
    }

    @Test
    fun signInByEmailOpensTheWorkspace() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("My account")
    }

    @Test
    fun signInByUsernameOpensTheWorkspace() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        // "Admin" is typed as a username instead of the email.
        signIn("Admin", ADMIN_PASSWORD)
        waitForText("My account")
    }

    @Test
    fun wrongPasswordShowsTheSignInError() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, "wrong-password")
        waitForText("Could not sign in. Check your username or email, password, and internet connection.")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun inactiveEmployeeSeesAccessUnavailableAndCanSignOut() = runDesktopComposeUiTest(420, 860) {
        val admin = StaffBackendServer.employee(ADMIN_UID)!!
        // The account is saved as inactive, so credentials still work but the workspace is
        // refused.
        StaffBackendServer.saveEmployee(admin.copy(active = false))
        show(AppHost.launch())
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("Access unavailable")
        onNodeWithText("Sign out").performClick()
        waitForText("Welcome back")
    }
}
