/*
 * Composable content that shows a chat message's text with padding. The text is white when isMine
 * is true and uses the palette's ink color otherwise.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class MessageTextContent(
    private val item: ChatMessage,
    private val isMine: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            item.doc.text,
            Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            color = if (isMine) Color.White else Palette.ink
        )
    }
}
