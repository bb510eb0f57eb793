/*
 * Draws one entry of the chat room list as a Compose row: a 48 dp avatar, then two lines, the room
 * name beside its time and the preview or invitation beside an unread badge. Everything comes from
 * the NativeRoom passed in. The composable holds no state and handles no clicks, so the list that
 * hosts it decides what a tap does.
 */
package ca.brinevan.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One row of the room list: photo, name, last message or invitation, time and unread count. */
@Composable
internal fun NativeRoomContent(room: NativeRoom) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        EmployeeAvatar(room.name, room.avatarBase64, Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the avatar and the 12 dp spacer,
        // so a long name or preview is cut with an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name shows as "Conversation". A room with unread messages gets a bold
                // name and a read one semibold. The name's own weight(1f) keeps the time at the
                // right edge.
                Text(
                    room.name.ifBlank { "Conversation" },
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (room.unread > 0u) FontWeight.Bold else FontWeight.SemiBold,
                )
                Text(room.timestamp.readableTime(), color = Palette.secondary, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An invited room shows "Invitation to chat" in the accent colour in place of its
                // preview.
                Text(
                    if (room.invited) "Invitation to chat" else room.preview,
                    Modifier.weight(1f),
                    color = if (room.invited) Palette.accent else Palette.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The badge appears only when something is unread. Counts above 99 collapse to
                // "99+", so 42 shows "42" and 100 shows "99+", which keeps the pill narrow.
                if (room.unread > 0u) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (room.unread > 99u) "99+" else room.unread.toString(),
                        Modifier.background(Palette.accent, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
