/*
 * Tests the chat screens rendered directly rather than through the launched app. screen holds the
 * composable to show, and chats and messages replace it after signing in as a given person.
 * chatTest sets content once, and each reassignment of screen recomposes. room opens a direct room
 * through the backend and sends texts with StaffRepository. roomIds and messageDocs read the
 * backend's stored documents to check what was written.
 */
package ca.brinevan.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.FirebaseAuth
import dev.gitlive.firebase.firestore.Timestamp
import dev.gitlive.firebase.firestore.toMilliseconds
import host.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TeamChatTest {
    /**
     * The colleagues passed to every screen. reset seeds exactly these three.
     */
    private val people = listOf(ava, ben, cal)
    /**
     * Held in Compose state so an assignment from the test body recomposes the content set in
     * chatTest.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    @Before
    fun reset() = resetWith(*people.toTypedArray())

    private fun signInAs(person: EmployeeDoc) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(person.email, "Crew-pass-1")
    }

    /** Signs [self] in and shows their chat list; opening a room shows its messages. */
    private fun chats(self: EmployeeDoc, onOpen: (Room) -> Unit = { screen = { MessageScreen(StaffRepository(), self, it, people) } }) {
        signInAs(self)
        screen = { ChatsScreen(StaffRepository(), self, people, onOpen) }
    }

    private fun messages(self: EmployeeDoc, roomId: String) {
        signInAs(self)
        // Only the room id is known here, so the room gets an empty RoomDoc.
        screen = { MessageScreen(StaffRepository(), self, Room(roomId, RoomDoc()), people) }
    }

    private fun chatTest(block: DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(420, 860) {
        // Registered so the waits also wait for pending work on the host main looper.
        registerIdlingResource(AppHost.mainLooper)
        setContent { StaffTheme { screen() } }
        block()
    }

    /** Opens (through the backend) the direct room of [self] and [other] and sends [texts] in it as [self]. */
    private fun room(self: EmployeeDoc, other: EmployeeDoc, vararg texts: String): String {
        // The backend answers a map, and its "roomId" is cast to String. A missing id fails the
        // cast.
        val roomId = (StaffBackendServer.call("openDirectRoom", mapOf("otherUid" to other.uid), self.uid) as Map<*, *>)["roomId"] as String
        signInAs(self)
        // A millisecond apart, as the app orders messages by their time in milliseconds.
        runBlocking { texts.forEach { StaffRepository().sendMessage(roomId, it, newClientId()); Thread.sleep(1) } }
        return roomId
    }

    private fun roomIds() = runBlocking { StaffBackendServer.db.collection("rooms").get().documents.map { it.id } }

    private fun messageDocs(roomId: String) = runBlocking {
        StaffBackendServer.db.collection("rooms/$roomId/messages").get().documents.map { it.data(ChatMessageDoc.serializer()) }
    }

    @Test
    fun newChatOpensTheDirectRoomAndReusesIt() = chatTest {
        val opened = mutableListOf<Room>()
        chats(ava) { opened += it }
        waitForText("Start a conversation")
        onNodeWithText("New").performClick()
        onNodeWithText("Ben Ortiz").performClick()
        waitFor { opened.size == 1 }
        waitForText("Ben Ortiz")
        onNodeWithText("New").performClick()
        // Ben Ortiz now appears both in the list and in the picker. The last match is the picker
        // entry.
        onAllNodesWithText("Ben Ortiz").onLast().performClick()
        waitFor { opened.size == 2 }
        onNodeWithText("New chat").assertDoesNotExist()
        assertEquals("Ben Ortiz", opened[1].doc.name)
        // Reopening creates no second room: one room exists, and both opens got its id.
        assertEquals(listOf(opened[0].id), roomIds())
        assertEquals(opened[0].id, opened[1].id)
    }

    @Test
    fun newChatWithAColleagueNoLongerActiveShowsTheErrorAndOpensNothing() = chatTest {
        // Ben is inactive, so opening a room with him fails and nothing is created.
        StaffBackendServer.saveEmployee(ben.copy(active = false))
        val opened = mutableListOf<Room>()
        chats(ava) { opened += it }
        onNodeWithText("New").performClick()
        onNodeWithText("Ben Ortiz").performClick()
        waitForText("That colleague cannot be messaged.")
        assertTrue(opened.isEmpty() && roomIds().isEmpty())
    }

    @Test
    fun sentMessageReachesTheColleagueAndShowsRead() = chatTest {
        val roomId = room(ava, ben)
        messages(ava, roomId)
        onNodeWithText("Message").performTextInput("Shift swap?")
        onNodeWithText("Send").performClick()
        waitForText("Delivered")
        val sent = messageDocs(roomId).single()
        onNodeWithText("Shift swap?").assertExists()
        // The time label must be the stored createdAt converted to milliseconds and formatted with
        // readableTime.
        onNodeWithText((sent.createdAt as Timestamp).toMilliseconds().toLong().readableTime()).assertExists()

        chats(ben)
        waitForText("Ava Lee")
        onNodeWithText("Shift swap?").assertExists()
        onNodeWithText("Ava Lee").performClick()
        waitForText("Shift swap?")
        // Ben's reading marks the message with his uid alone, and Ava then sees "Read".
        waitFor { messageDocs(roomId).single().readBy == listOf(ben.uid) }

        messages(ava, roomId)
        waitForText("Read")
    }

    @Test
    fun blankDraftSendsNothing() = chatTest {
        val roomId = room(ava, ben)
        messages(ava, roomId)
        onNodeWithText("Message").performTextInput("   ")
        // A whitespace-only draft disables Send. The click still happens, to show that nothing
        // gets stored.
        onNodeWithText("Send").assertIsNotEnabled().performClick()
        waitForIdle()
        assertTrue(messageDocs(roomId).isEmpty())
    }

    @Test
    fun failedSendOffersRetryWithTheText() = chatTest {
        val roomId = room(ava, ben)
        messages(ava, roomId)
        waitForIdle()
        // Signs out only after the screen is idle, so loading succeeds and the send then fails
        // with "Not signed in".
        FirebaseAuth.getInstance().signOut()
        onNodeWithText("Message").performTextInput("Running late")
        onNodeWithText("Send").performClick()
        waitForText("Send failed: Not signed in")
        // The failed text leaves the field, and Retry puts it back. Because the user is still
        // signed out, nothing is stored.
        onNodeWithText("Running late").assertDoesNotExist()
        onNodeWithText("Retry").performClick()
        waitForText("Running late")
        assertTrue(messageDocs(roomId).isEmpty())
        // A failed send's banner and body stay with their room when another room is opened.
        onNodeWithText("Send").performClick()
        waitForText("Send failed: Not signed in")
        // Signs Ava back in on a different room, where the first room's failure banner must not
        // show.
        messages(ava, room(ava, cal))
        waitForIdle()
        onNodeWithText("Send failed: Not signed in").assertDoesNotExist()
    }

    @Test
    fun loadOlderMessagesPrependsTheOlderPageOnce() = chatTest {
        // Creates 70 notes a millisecond apart. At first only the newest page is shown, with Note
        // 70 present and Note 1 absent.
        val roomId = room(ava, ben, *Array(70) { "Note ${it + 1}" })
        messages(ava, roomId)
        waitForText("Note 70")
        onNodeWithText("Note 1").assertDoesNotExist()
        val list = onNode(hasScrollAction())
        list.performScrollToNode(hasText("Load older messages"))
        onNodeWithText("Load older messages").performClick()
        waitForNoText("Load older messages")
        list.performScrollToNode(hasText("Note 1"))
        // After loading the older page, Note 1 appears exactly once, so the page was prepended
        // without duplicates.
        assertEquals(1, onAllNodesWithText("Note 1").fetchSemanticsNodes().size)
        list.performScrollToNode(hasText("Note 11"))
    }

    @Test
    fun searchFiltersChatsByTitleOrPreview() = chatTest {
        room(ava, ben, "Shift swap?")
        room(ava, cal, "Keys at the desk")
        chats(ava)
        waitForText("Keys at the desk")
        onNodeWithText("Search chats").performTextInput("ben")
        waitForNoText("Cal Roy")
        onNodeWithText("Ben Ortiz").assertExists()
        onNodeWithText("ben").performTextClearance()
        // The uppercase query still matches the preview "Keys at the desk", so the preview search
        // ignores case.
        onNodeWithText("Search chats").performTextInput("KEYS")
        waitForNoText("Ben Ortiz")
        onNodeWithText("Cal Roy").assertExists()
    }
}
