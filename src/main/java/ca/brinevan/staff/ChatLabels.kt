/*
 * Supplies the fixed labels and icons for chat screens as composable lambdas stored in one object.
 * Entries with a RowScope receiver fit slots that lay their content out in a row. The other
 * entries fit plain content slots. Icon entries pass a short key and a text to ChatIcon, while
 * label entries wrap a single Text.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is created once, when the object initializes, and every caller shares that same
 * instance. Passing one as a slot argument therefore hands Compose an identical value on every
 * recomposition.
 */
object ChatLabels {
    /**
     * Only sendIcon passes an explicit color (Color.White). backIcon and moreIcon leave the color
     * to whatever ChatIcon uses when that argument is omitted.
     */
    internal val backIcon: @Composable () -> Unit = { ChatIcon("back", "Back to chats") }
    internal val moreIcon: @Composable () -> Unit = { ChatIcon("more", "Conversation menu") }
    internal val renameGroupMenuItem: @Composable () -> Unit = { Text("Rename group") }
    internal val conversationInfo: @Composable () -> Unit = { Text("Conversation info") }
    internal val jumpToLatest: @Composable () -> Unit = { Text("Jump to latest message") }
    /**
     * The receiver type is part of the lambda's type, so a RowScope entry cannot be passed where a
     * slot expects () -> Unit, or the reverse, without changing the declaration.
     */
    internal val newChat: @Composable RowScope.() -> Unit = { Text("New chat") }
    internal val searchChats: @Composable () -> Unit = { Text("Search chats") }
    internal val retryConnection: @Composable RowScope.() -> Unit = { Text("Retry connection") }
    internal val retryChatSetup: @Composable RowScope.() -> Unit = { Text("Retry chat setup") }
    internal val retryAlerts: @Composable RowScope.() -> Unit = { Text("Retry alerts") }
    internal val notSentRetry: @Composable RowScope.() -> Unit = { Text("Not sent · Retry") }
    internal val messageLabel: @Composable () -> Unit = { Text("Message") }
    internal val sendIcon: @Composable () -> Unit = { ChatIcon("send", "Send message", Color.White) }
    internal val save: @Composable RowScope.() -> Unit = { Text("Save") }
    internal val cancel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * This shows the same text as renameGroupMenuItem but is a separate instance, so rewording one
     * label does not change the other.
     */
    internal val renameGroupTitle: @Composable () -> Unit = { Text("Rename group") }
    internal val groupNameLabel: @Composable () -> Unit = { Text("Group name") }
    /**
     * Four entries render "Close" (closeDialog, closeCreateGroup, closeContinue, closeRecovery).
     * Each is a distinct object, so each can be reworded independently.
     */
    internal val closeDialog: @Composable RowScope.() -> Unit = { Text("Close") }
    internal val createGroup: @Composable RowScope.() -> Unit = { Text("Create group") }
    internal val closeCreateGroup: @Composable RowScope.() -> Unit = { Text("Close") }
    internal val searchColleagues: @Composable () -> Unit = { Text("Search colleagues") }
    internal val groupNameOptional: @Composable () -> Unit = { Text("Group name (optional)") }
    internal val continueToChats: @Composable RowScope.() -> Unit = { Text("Continue to chats") }
    internal val closeContinue: @Composable RowScope.() -> Unit = { Text("Close") }
    internal val chatHistoryRecovery: @Composable () -> Unit = { Text("Chat history recovery") }
    internal val retryAutomaticSetup: @Composable RowScope.() -> Unit = { Text("Retry automatic setup") }
    internal val existingRecoveryKey: @Composable () -> Unit = { Text("Existing recovery key") }
    internal val restoreHistory: @Composable RowScope.() -> Unit = { Text("Restore history") }
    /**
     * This shows the bare "Retry" text, unlike the more specific retry entries above.
     */
    internal val retry: @Composable RowScope.() -> Unit = { Text("Retry") }
    internal val closeRecovery: @Composable RowScope.() -> Unit = { Text("Close") }
}
