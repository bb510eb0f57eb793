/*
 * Checks push handling end to end in the signed-in app, running under Robolectric with a desktop
 * Compose test. It covers device-token and Matrix pusher registration at sign-in, which incoming
 * messages post a notification, where a tap leads, and how reads and sign-out clear tokens,
 * notifications and the Honor launcher badge. Tests share the in-process backend and homeserver.
 * Before each test, reset clears backend state and any pending chat destination. After each test,
 * dropBadgeHooks clears the badge hooks so no later test inherits them.
 */
package ca.brinevan.staff

import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import host.AppHost
import host.AppHost.show
import host.AppHost.texts
import matrixhome.MatrixHomeserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import staffbackend.StaffBackendServer
import staffbackend.deviceTokens

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PushTest {
    /**
     * Fetches the shadow again on every read, so each assertion sees the notifications posted up
     * to that moment.
     */
    private val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @Before
    fun reset() {
        StaffBackendServer.reset()
        // Clears the destination so a room opened by an earlier test's tap cannot satisfy a later
        // assertion.
        NotificationRouter.destination.value = null
    }

    /** MainActivity set the badge hooks on a Honor device; later runs are on another maker. */
    @After
    fun dropBadgeHooks() {
        MatrixReadNotifications.updateBadge = null
        MatrixReadNotifications.badgeRevision = null
    }

    /**
     * After the workspace appears, it also waits until MatrixPush holds a configuration for the
     * admin uid. Tests that read the push key or pusher depend on that second wait.
     */
    private fun DesktopComposeUiTest.signedIn(): MainActivity {
        val activity = AppHost.launch()
        show(activity)
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("My account")
        waitFor { MatrixPush.configuration.value?.uid == ADMIN_UID }
        return activity
    }

    /**
     * Fails with a null-pointer error if the seeded admin is missing, for example when reset did
     * not run.
     */
    private val admin get() = StaffBackendServer.employee(ADMIN_UID)!!

    /** A direct room that Ben opened with the admin and wrote [texts] in. */
    private fun directRoom(vararg texts: String) =
        room(ben, admin).also { id -> texts.forEach { MatrixHomeserver.sendMessage(id, matrixId(ben), it) } }

    /**
     * Each call sets up a fresh service. `+ data` replaces default keys of the same name, so
     * push("recipientId" to "someone-else") changes only the recipient, and push() targets the
     * admin.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(StaffMessagingService::class.java).onMessageReceived(RemoteMessage(mapOf(
            "roomId" to "!room:staff", "recipientId" to ADMIN_UID, "messageId" to "evt-1",
            "notificationTitle" to "Sam Lee", "notificationBody" to "Shift swap?") + data))

    /**
     * Waits for either outcome, a signed-out user or a "Connect…" message. Returns that message,
     * or null when sign-out went through.
     */
    private fun DesktopComposeUiTest.signOut(): String? {
        onNodeWithText("My account").performClick()
        onNodeWithText("Sign out").performClick()
        waitFor { FirebaseAuth.getInstance().currentUser == null || texts().any { it.startsWith("Connect") } }
        return texts().firstOrNull { it.startsWith("Connect") }
    }

    @Test
    fun signInRegistersTheDeviceAndTheMatrixPushKey() = runDesktopComposeUiTest(420, 860) {
        signedIn()
        // The backend must hold exactly one token for the admin, the current messaging token.
        assertEquals(setOf(FirebaseMessaging.getInstance().token.result), deviceTokens[ADMIN_UID])
        val config = MatrixPush.configuration.value!!
        // The push key must be 64 lowercase hex characters, and the gateway must use https.
        assertTrue(config.pushKey.matches(Regex("[0-9a-f]{64}")) && config.gatewayUrl.startsWith("https://"))
        // The chat registers the key and gateway as its pusher on the homeserver.
        waitFor { MatrixHomeserver.pushers(matrixId(admin)).any { it.pushkey == config.pushKey && it.url == config.gatewayUrl } }
    }

    @Test
    fun messageForTheUserPostsANotificationOthersDoNot() = runDesktopComposeUiTest(420, 860) {
        signedIn()
        // Neither of these may notify: the first is for another recipient, and the second has the
        // matrix_badge type.
        push("recipientId" to "someone-else")
        push("messageId" to "evt-2", "type" to "matrix_badge")
        assertTrue(notifications.allNotifications.isEmpty())
        push()
        val posted = notifications.allNotifications.single()
        assertEquals("staff_messages", posted.channelId)
        assertEquals("Sam Lee", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Shift swap?", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun tappingTheNotificationOpensTheRoomAndReadingItClearsTheAlert() = runDesktopComposeUiTest(420, 860) {
        val activity = signedIn()
        val room = directRoom("Shift swap?")
        // Points the push at the room's last event so it refers to a message that really exists
        // there.
        push("roomId" to room, "messageId" to MatrixHomeserver.messages(room).last().eventId)
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        // Delivers the notification's saved intent to the running activity, as a tap would.
        Instrumentation().callActivityOnNewIntent(activity, tap)
        // The requestId is taken from the actual value because it cannot be known in advance. Room
        // and user must match.
        assertEquals(ChatDestination(room, ADMIN_UID, NotificationRouter.destination.value!!.requestId), NotificationRouter.destination.value)
        waitForText("Continue to chats")
        onNodeWithText("Continue to chats").performClick()
        waitForText("Message")
        onNodeWithText("Shift swap?").assertExists()
        // Opening and reading the room must remove the posted notification.
        waitFor { notifications.allNotifications.isEmpty() }
    }

    @Test
    fun signOutUnregistersTheDeviceAndClearsNotifications() = runDesktopComposeUiTest(420, 860) {
        signedIn()
        push()
        assertEquals(null, signOut())
        assertTrue(deviceTokens[ADMIN_UID].isNullOrEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun offlineSignOutKeepsTheSession() = runDesktopComposeUiTest(420, 860) {
        signedIn()
        // With the backend unreachable, sign-out is refused: the user stays signed in and the
        // single token is kept.
        StaffBackendServer.reachable = false
        assertEquals("Connect to the internet and retry signing out so message alerts can be removed safely.", signOut())
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(1, deviceTokens[ADMIN_UID]?.size)
    }

    @Test
    fun honorLauncherBadgeFollowsPushesReadsAndSignOut() = runDesktopComposeUiTest(420, 860) {
        // The manufacturer is set before launch so the activity installs the badge hooks.
        ShadowBuild.setManufacturer("HONOR")
        val room = directRoom("One", "Two", "Three")
        signedIn()
        val launcher = AppHost.launcher
        // The room holds three unread messages, and the push carries badgeCount 3.
        push("roomId" to room, "badgeCount" to "3")
        assertEquals(3, launcher.badge)
        // Reading the room in the chat clears it; a new message in a closed room counts again.
        onNodeWithText("Chats").performClick()
        waitForText("Continue to chats")
        onNodeWithText("Continue to chats").performClick()
        waitForText("Three")
        onNodeWithText("Three").performClick()
        waitFor { launcher.badge == 0 }
        onNodeWithContentDescription("Back to chats").performClick()
        MatrixHomeserver.sendMessage(room, matrixId(ben), "Four")
        // Back in the chat list, one new message makes the count 1 again.
        waitFor { launcher.badge == 1 }
        assertEquals(null, signOut())
        assertEquals(0, launcher.badge)
    }
}
