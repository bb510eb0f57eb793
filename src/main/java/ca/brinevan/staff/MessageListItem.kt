/*
 * Draws one entry of a chat message list: invoke takes an index, reads that message from items,
 * compares its timestamp with the preceding entry of messages to decide on a day separator, then
 * lays out a bubble. The constructor only captures state holders and services; nothing is computed
 * until invoke runs during composition. Clicks inside the bubble pass these holders on, to
 * openMediaPreview for media or to resendAction for a failed send, so changes appear through the
 * shared MutableState objects.
 */
package ca.brinevan.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/** Body of the message list's itemsIndexed block: an optional day separator followed by the message bubble. */
internal class MessageListItem(
    private val items: List<NativeMessage>,
    private val messages: MutableState<List<NativeMessage>>,
    private val selected: NativeRoom?,
    private val people: List<EmployeeDoc>,
    private val roomState: MutableState<NativeRoomState>,
    private val session: AndroidMatrixSession,
    private val renderedGeneration: Long,
    private val scope: CoroutineScope,
    private val user: EmployeeDoc,
    private val preview: MutableState<MediaPreview?>,
    private val recoveryReady: MutableState<Boolean>,
    private val error: MutableState<String>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val message: NativeMessage = items[index]
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state.
        // Locale.ROOT keeps the comparison key independent of the user's language, while the
        // default time zone still decides where a day ends.
        val day: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        // The previous message comes from the current messages list, not from items; at
        // index 0 getOrNull returns null.
        val previousMessage: NativeMessage? = messages.value.getOrNull(index - 1)
        // With no previous message, or one without a timestamp, this is 0, which forces a
        // separator. A previous message at 23:50 and this one at 00:10 the next day give different
        // day strings, so a separator is shown.
        val previousTimestamp: Long = previousMessage?.timestamp ?: 0L
        // Show a day separator before the first message of each calendar day
        if (message.timestamp > 0L && (previousTimestamp <= 0L || day.format(Date(previousTimestamp)) != day.format(Date(message.timestamp)))) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    color = Palette.card,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    DaySeparatorLabel(message)
                }
            }
        }
        // Own messages sit on the right and others on the left. The bubble below also takes its
        // colour from the same flag.
        val horizontalArrangement = if (message.own) Arrangement.End else Arrangement.Start
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = horizontalArrangement,
                verticalAlignment = Alignment.Top
            ) {
                // Width is capped at 290dp so long text wraps inside the bubble instead of
                // spanning the row.
                Column(
                    modifier = Modifier
                        .widthIn(max = 290.dp)
                        .background(if (message.own) Palette.accentSoft else Color.White, RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    if (!message.own) {
                        // A sender label is only shown for other people's messages when no room is
                        // selected or the room is not direct.
                        if (selected == null || !selected.direct) {
                            // The first employee whose staff prefix plus ':' starts the sender ID
                            // wins. The trailing colon stops a shorter hash from matching a longer
                            // one.
                            val sender: EmployeeDoc? = people.firstOrNull { candidate: EmployeeDoc ->
                                message.sender.startsWith("@staff_" + matrixHash(candidate.uid) + ":")
                            }
                            // When no employee matches, the label falls back to the generic name.
                            val senderName: String = sender?.displayName ?: "Colleague"
                            Text(senderName, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // Media messages become a button that writes into preview. Only plain text is
                    // wrapped for selection.
                    if (message.media != null) {
                        TextButton(
                            onClick = {
                                openMediaPreview(message, preview)
                            }
                        ) {
                            MediaButtonLabel(message)
                        }
                    } else {
                        SelectionContainer {
                            MessageBody(message)
                        }
                    }
                    // A failed message shows a retry action and hides the pending note, even if
                    // pending is also set.
                    if (message.failed) {
                        // The click hands the session, renderedGeneration, scope and the state
                        // holders to resendAction, which runs from the click rather than during
                        // composition.
                        TextButton(
                            onClick = {
                                resendAction(session, renderedGeneration, scope, roomState, user, message, recoveryReady, error)
                            }
                        ) {
                            RetryButtonLabel()
                        }
                    } else {
                        if (message.pending) {
                            Text("Sending…", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // Messages without a positive timestamp get neither a time nor a separator.
                    // The time uses the device locale, unlike the day key.
                    if (message.timestamp > 0L) {
                        Text(
                            text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp)),
                            modifier = Modifier.align(Alignment.End),
                            color = Palette.secondary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
    }
}
