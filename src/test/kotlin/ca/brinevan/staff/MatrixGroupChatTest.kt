/*
 * Covers group chats against the in-process homeserver with ava, ben and cal reset before each
 * test. The cases are group creation and permission-checked renaming, search filtering, refused
 * sends with retry, image messages, jumping to the latest message with member info, and history
 * recovery on a new device. Tests mix UI steps with direct homeserver calls that set up rooms or
 * check the server's view. open waits for a room to be listed, enters it and waits for the
 * composer. rename drives the conversation menu's dialog.
 */
package ca.brinevan.staff

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import host.AppHost
import host.AppHost.show
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import matrixhome.MatrixHomeserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MatrixGroupChatTest {

    @Before
    fun reset() = resetWith(ava, ben, cal)

    private fun DesktopComposeUiTest.open(name: String) {
        waitForText(name)
        onNodeWithText(name).performClick()
        waitForText("Message")
    }

    /**
     * The field is cleared before typing, so the old name is replaced rather than extended.
     */
    private fun DesktopComposeUiTest.rename(to: String) {
        onNodeWithContentDescription("Conversation menu").performClick()
        onNodeWithText("Rename group").performClick()
        onNodeWithText("Group name").performTextClearance()
        onNodeWithText("Group name").performTextInput(to)
        onNodeWithText("Save").performClick()
    }

    @Test
    fun groupIsCreatedNamedAndRenamedOnlyWithPermission() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        chatsAs(ava)
        onNodeWithText("New chat").performClick()
        onNodeWithText("Create group").performClick()
        // Each search narrows the list to one colleague, so the single toggleable node is that
        // person's checkbox. onNode fails if more than one matches.
        for (name in listOf("Ben", "Cal")) {
            onNodeWithText("Search colleagues").performTextClearance()
            onNodeWithText("Search colleagues").performTextInput(name)
            onNode(isToggleable()).performClick()
        }
        onNodeWithText("Group name (optional)").performTextInput("Floor team")
        onNodeWithText("Create group").performClick()
        waitForText("Message")
        onNodeWithText("Floor team").assertExists()
        chatsAs(cal)
        waitForText("Floor team")
        chatsAs(ben)
        open("Floor team")
        // Ava belongs to exactly one room, the group just created.
        val id = MatrixHomeserver.roomIds(matrixId(ava)).single()
        // Waits until the server shows ben joined after he opens the invited group.
        waitFor { MatrixHomeserver.roomView(id, matrixId(ben))?.membership == "join" }
        chatsAs(ava, firstVisit = false)
        open("Floor team")
        rename("Morning crew")
        // The rename dialog has closed.
        waitForNoText("Rename group")
        onNodeWithText("Morning crew").assertExists()
        chatsAs(ben, firstVisit = false)
        open("Morning crew")
        // Ben, a plain member, may not rename. The server still holds the earlier name.
        rename("Ben's crew")
        waitForText("Only members with permission can rename this group.")
        assertEquals("Morning crew", MatrixHomeserver.roomView(id, matrixId(ben))?.name)
    }

    @Test
    fun searchesListOnlyMatchingChatsAndColleagues() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        room(ben, ava)
        room(ava, cal, name = "Floor team")
        chatsAs(ava)
        waitForText("Floor team")
        waitForText("Ben Ortiz")
        // ORT matches Ben Ortiz despite the case difference and does not match Floor team.
        onNodeWithText("Search chats").performTextInput("ORT")
        waitForNoText("Floor team")
        onNodeWithText("Ben Ortiz").assertExists()
        // The search field now shows ORT, so it is found by that text.
        onNodeWithText("ORT").performTextClearance()
        onNodeWithText("Search chats").performTextInput("team")
        waitForNoText("Ben Ortiz")
        onNodeWithText("Floor team").assertExists()
        onNodeWithText("New chat").performClick()
        onNodeWithText("Search colleagues").performTextInput("ben")
        waitForNoText("Cal Roy")
        onNodeWithText("Ben Ortiz").assertExists()
    }

    @Test
    fun refusedSendShowsRetryAndRetrySendsOnceAccepted() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        val id = room(ben, ava)
        chatsAs(ava)
        open("Ben Ortiz")
        // While refusing is set, the homeserver rejects sends.
        MatrixHomeserver.refusing = true
        onNodeWithText("Message").performTextInput("Back at six")
        onNodeWithContentDescription("Send message").performClick()
        waitForText("Not sent · Retry")
        // The send queue keeps the refused message as a failed local echo; the composer is cleared.
        onNode(hasText("Back at six") and hasSetTextAction().not()).assertExists()
        onNode(hasText("Back at six") and hasSetTextAction()).assertDoesNotExist()
        // Nothing reached the server while sends were refused.
        assertEquals(0, MatrixHomeserver.messages(id).size)
        MatrixHomeserver.refusing = false
        onNodeWithText("Not sent · Retry").performClick()
        waitForNoText("Not sent · Retry")
        // Exactly one copy was sent after the retry.
        assertEquals(listOf("Back at six"), MatrixHomeserver.messages(id).map { it.content["body"] })
    }

    @Test
    fun viewPhotoDrawsTheUploadedPictureAndAnUnknownOneShowsAnError() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        val id = room(ben, ava)
        // Opaque red and blue as ARGB integers, the form getRGB returns.
        val (red, blue) = 0xFFFF0000.toInt() to 0xFF0000FF.toInt()
        // A 3x2 image with a red top row and a blue bottom row.
        val picture = BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB).apply { for (x in 0..2) { setRGB(x, 0, red); setRGB(x, 1, blue) } }
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        // The first URL points at the uploaded PNG. The second is an mxc URI under which nothing
        // was uploaded.
        for (url in listOf(MatrixHomeserver.upload(png), "mxc://staff.local/missing")) {
            MatrixHomeserver.sendMessage(id, matrixId(ben), "till.png", msgtype = "m.image", extra = mapOf("url" to url, "mimetype" to "image/png"))
        }
        chatsAs(ava)
        open("Ben Ortiz")
        waitForText("View photo")
        // The first View photo belongs to the uploaded image, sent first.
        onAllNodesWithText("View photo")[0].performClick()
        waitFor { onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().isNotEmpty() }
        val shown = onNodeWithContentDescription("Photo").captureToImage().toAwtImage()
        // Collects every pixel colour shown. Scaling may blend pixels, but both pure colours must
        // still appear.
        val colours = (0 until shown.width).flatMap { x -> (0 until shown.height).map { y -> shown.getRGB(x, y) } }.toSet()
        assertTrue(red in colours && blue in colours)
        onNodeWithText("Close").performClick()
        // The second message's image cannot be fetched, so an error is expected.
        onAllNodesWithText("View photo")[1].performClick()
        waitForText("The photo could not be loaded.")
    }

    @Test
    fun jumpToLatestAndConversationInfo() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        val id = room(ben, ava, name = "Floor team")
        // Cal is only invited, not joined, yet he must still appear in the conversation info.
        MatrixHomeserver.invite(id, matrixId(ben), matrixId(cal))
        (1..40).forEach { MatrixHomeserver.sendMessage(id, matrixId(ben), "Line #$it") }
        chatsAs(ava)
        open("Floor team")
        waitForText("Line #40")
        // Scrolling to index 0 moves away from the newest message, which makes the jump button
        // appear.
        onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
        waitForText("Jump to latest message")
        onNodeWithText("Line #40").assertDoesNotExist()
        onNodeWithText("Jump to latest message").performClick()
        waitForText("Line #40")
        onNodeWithContentDescription("Conversation menu").performClick()
        onNodeWithText("Conversation info").performClick()
        waitForText("Cal Roy")
        onNodeWithText("Ava Lee (you)").assertExists()
    }

    @Test
    fun newDeviceSendsAndReadsHistoryOnlyAfterRestoringWithTheRightKey() = runDesktopComposeUiTest(420, 860) {
        val activity = AppHost.launch()
        show(activity)
        val id = room(ben, ava)
        chatsAs(ava)
        signOut()
        // Deleting the app's local matrix folder makes the next sign-in behave like a new device
        // without its keys.
        File(activity.noBackupFilesDir, "matrix").deleteRecursively()
        // This message is sent while ava's new device has no keys for it.
        MatrixHomeserver.sendMessage(id, matrixId(ben), "Keys at the desk")
        chatsAs(ava, firstVisit = false)
        waitForText("Retry chat setup")
        open("Ben Ortiz")
        waitForText("Waiting for encryption keys")
        onNodeWithText("Message").performTextInput("Till counted")
        onNodeWithContentDescription("Send message").performClick()
        // Without keys the message cannot be queued, so the draft stays in the composer.
        waitForText("Could not queue the message. Your draft has been kept.")
        onNode(hasText("Till counted") and hasSetTextAction()).assertExists()
        onNodeWithText("Retry chat setup").performClick()
        // A wrong key must make recovery fail.
        onNodeWithText("Existing recovery key").performTextInput("ABCD EFGH")
        onNodeWithText("Restore history").performClick()
        waitForText("Recovery failed. Check your key and connection, then retry.")
        onNodeWithText("ABCD EFGH").performTextClearance()
        // The homeserver returns the recovery key actually stored for ava.
        onNodeWithText("Existing recovery key").performTextInput(MatrixHomeserver.recoveryKey(matrixId(ava))!!)
        onNodeWithText("Restore history").performClick()
        waitForText("Recovery completed. Your history is ready.")
        onNodeWithText("Close").performClick()
        // After recovery, the older message can be read.
        waitForText("Keys at the desk")
        // The kept draft is still in the composer, so it is sent without retyping.
        onNodeWithContentDescription("Send message").performClick()
        waitFor { MatrixHomeserver.messages(id).any { it.content["body"] == "Till counted" } }
    }
}
