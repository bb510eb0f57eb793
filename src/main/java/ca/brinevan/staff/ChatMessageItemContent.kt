/*
 * Renders one chat row in a lazy list, picking the message by index from the list held at
 * construction. Comparing the message's senderId with self.uid decides the layout: the current
 * employee's messages align to the end in an accent bubble, while others align to the start with
 * an avatar and sender label. The sender name is looked up in people. A status line under the
 * bubble shows either a pending notice or the formatted creation time.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Instances are called like a function through invoke, once per list index.
 */
class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val self: EmployeeDoc,
    private val people: List<EmployeeDoc>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid index into items, or this throws IndexOutOfBoundsException.
        val message = items[index]
        val isMe = message.doc.senderId == self.uid
        // Scans people linearly on every render; when no employee's uid matches, the label falls
        // back to "Colleague".
        val sender =
            people.find { it.uid == message.doc.senderId }?.displayName ?: "Colleague"
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The avatar and spacer appear only for others' messages, so the current employee's
            // bubbles sit flush against the end edge.
            if (!isMe) {
                Avatar(sender, true)
                Spacer(Modifier.width(8.dp))
            }
            Column(
                horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
                modifier = Modifier.widthIn(max = 300.dp),
            ) {
                if (!isMe) {
                    Text(
                        sender,
                        style = MaterialTheme.typography.labelSmall,
                        color = Palette.secondary,
                    )
                }
                Surface(
                    color = if (isMe) Palette.accent else Palette.card,
                    shape = RoundedCornerShape(18.dp),
                ) { ChatMessageBubbleContent(message = message, isMine = isMe) }
                // While message.pending is true, the stamp shows the on-device notice; otherwise
                // it formats clientCreatedAtMs.
                val stamp =
                    if (message.pending) "Sending · saved on device" else formatClockTime(message.doc.clientCreatedAtMs)
                Text(
                    stamp,
                    style = MaterialTheme.typography.labelSmall,
                    color = Palette.secondary,
                    modifier = Modifier.padding(start = 4.dp, top = 3.dp),
                )
            }
        }
    }
}
