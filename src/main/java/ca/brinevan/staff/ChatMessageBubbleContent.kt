package ca.brinevan.staff

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The text inside a chat bubble: white on the accent bubble for the user's own messages. */
@Composable
fun ChatMessageBubbleContent(message: ChatMessage, isMine: Boolean) {
    Text(
        message.doc.text,
        Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
        color = if (isMine) Color.White else Palette.ink,
    )
}
