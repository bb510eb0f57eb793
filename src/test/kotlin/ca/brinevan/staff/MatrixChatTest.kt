/*
 * Provides shared chat fixtures and tests the chat list. colleague builds active employee records,
 * and resetWith restarts the backend and gives each person a sign-in account and an employee
 * record. matrixId maps an employee to a homeserver user id through the hash of their uid. room
 * sets up conversations directly on the in-process MatrixHomeserver. chatsAs signs a person in
 * through the UI and opens Chats, so one test can switch between colleagues. The tests cover
 * ordering, per-room drafts, new chats, message times, unread badges and reconnecting.
 */
package ca.brinevan.staff

import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import host.AppHost
import host.AppHost.show
import java.text.SimpleDateFormat
import java.util.Date
import matrixhome.MatrixHomeserver
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

/**
 * The email is derived from the uid, so chatsAs can sign in with person.email. Every colleague is
 * active and assigned to store-harbour.
 */
fun colleague(uid: String, name: String) =
    EmployeeDoc(uid = uid, displayName = name, email = "$uid@brinevan.example", storeIds = listOf("store-harbour"), active = true)

/** The colleagues the chat tests sign in as. */
val ava = colleague("ava", "Ava Lee")
val ben = colleague("ben", "Ben Ortiz")
val cal = colleague("cal", "Cal Roy")

/** Starts the backend afresh with [people] as active colleagues who sign in with "Crew-pass-1". */
fun resetWith(vararg people: EmployeeDoc) {
    StaffBackendServer.reset()
    // Each person gets an auth account with the shared password under their own uid, plus a saved
    // employee record.
    people.forEach { AuthAccounts.create(it.email, "Crew-pass-1", it.uid); StaffBackendServer.saveEmployee(it) }
}

/**
 * The homeserver local part is staff_ followed by the hash of the uid, so it does not depend on
 * the display name.
 */
fun matrixId(person: EmployeeDoc) = MatrixHomeserver.userId("staff_" + matrixHash(person.uid))

/** A room made by [creator] with the others joined, as their other devices would; direct unless [name]d. */
fun room(creator: EmployeeDoc, vararg others: EmployeeDoc, name: String? = null) =
    MatrixHomeserver.createRoom(matrixId(creator), name, others.map(::matrixId), isDirect = name == null)
        .also { id -> others.forEach { MatrixHomeserver.join(id, matrixId(it)) } }

/** Signs [person] in from the login screen and opens Chats; a first visit confirms the new recovery key. */
@OptIn(ExperimentalTestApi::class)
fun DesktopComposeUiTest.chatsAs(person: EmployeeDoc, firstVisit: Boolean = true) {
    // Signing out an existing session first returns the app to the login screen, so one test can
    // switch people.
    if (FirebaseAuth.getInstance().currentUser != null) FirebaseAuth.getInstance().signOut()
    waitForText("Welcome back")
    signIn(person.email, "Crew-pass-1")
    waitForText("My account")
    onNodeWithText("Chats").performClick()
    // Only a first visit shows the recovery-key confirmation. Later visits skip it, and the
    // reconnect test sets firstVisit to false so it can wait for the button itself.
    if (firstVisit) {
        waitForText("Continue to chats")
        onNodeWithText("Continue to chats").performClick()
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MatrixChatTest {

    @Before
    fun reset() = resetWith(ava, ben, cal)

    @Test
    fun chatsShowTheEmptyStateThenRoomsNewestFirst() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        chatsAs(ava)
        waitForText("Start a conversation")
        for ((person, text) in listOf(ben to "Shift swap?", cal to "Keys at the desk")) {
            MatrixHomeserver.sendMessage(room(person, ava), matrixId(person), text)
            // The 2 ms pause gives the two messages distinct timestamps, so the newest-first order
            // is deterministic.
            Thread.sleep(2)
        }
        waitForText("Keys at the desk")
        // Reads a node's top edge in root coordinates; a smaller value means higher on screen.
        fun top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // Cal's room received the newer message, so it must sit above Ben's.
        assertTrue(top("Cal Roy") < top("Ben Ortiz"))
        onNodeWithText("Shift swap?").assertExists()
        // A draft stays with its room.
        onNodeWithText("Cal Roy").performClick()
        onNodeWithText("Message").performTextInput("Half typed")
        onNodeWithContentDescription("Back to chats").performClick()
        onNodeWithText("Ben Ortiz").performClick()
        // Ben's room must not show the draft typed in Cal's room.
        onNodeWithText("Half typed").assertDoesNotExist()
        onNodeWithContentDescription("Back to chats").performClick()
        onNodeWithText("Cal Roy").performClick()
        onNodeWithText("Half typed").assertExists()
    }

    @Test
    fun newChatOpensTheRoomAndTheColleagueSeesIt() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        chatsAs(ava)
        onNodeWithText("New chat").performClick()
        onNodeWithText("Ben Ortiz").performClick()
        waitForText("Message")
        onNodeWithText("Ben Ortiz").assertExists()
        chatsAs(ben)
        waitForText("Invitation to chat")
        onNodeWithText("Ava Lee").assertExists()
    }

    @Test
    fun sentMessageShowsItsTimeAndReachesTheColleagueUnread() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        val id = room(ben, ava)
        chatsAs(ava)
        waitForText("Ben Ortiz")
        onNodeWithText("Ben Ortiz").performClick()
        // Send stays disabled while the composer is empty.
        onNodeWithContentDescription("Send message").assertIsNotEnabled()
        onNodeWithText("Message").performTextInput("Hello there")
        onNodeWithContentDescription("Send message").performClick()
        waitForText("Hello there")
        // Exactly one message reached the server. Its originServerTs drives the time and date
        // labels checked next.
        val sent = MatrixHomeserver.messages(id).single()
        // Formats with the default zone and locale, which the UI is expected to match for the time
        // and the day header.
        onNodeWithText(SimpleDateFormat("HH:mm").format(Date(sent.originServerTs))).assertExists()
        onNodeWithText(SimpleDateFormat("EEEE, MMM d, yyyy").format(Date(sent.originServerTs))).assertExists()
        chatsAs(ben)
        waitForText("Hello there")
        // The room's unread count and the Chats tab's.
        onAllNodesWithText("1").assertCountEquals(2)
        onNodeWithText("Ava Lee").performClick()
        // Opening the room must mark it read on the server for ben.
        waitFor { MatrixHomeserver.unreadCount(id, matrixId(ben)) == 0 }
        onNodeWithContentDescription("Back to chats").performClick()
        waitForText("Ava Lee")
        // Both badges are gone once the room has been read.
        onAllNodesWithText("1").assertCountEquals(0)
    }

    @Test
    fun unavailableBackendReconnectsAutomatically() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        // The backend is unreachable while chats start. firstVisit is false because the recovery
        // prompt only appears after reconnecting, which the test checks itself.
        StaffBackendServer.reachable = false
        chatsAs(ava, firstVisit = false)
        waitForText("Chat is reconnecting automatically. Check your connection.")
        StaffBackendServer.reachable = true
        waitForText("Continue to chats")
    }
}
