/*
 * Renders the small pieces of a chat message row: the day separator, the text body, the label of
 * the media preview button and the retry label for an unsent message. Each reads only fields of
 * the NativeMessage it is given, and none holds state.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The day separator above a message: its calendar day in the device's zone. */
@Composable
internal fun DaySeparatorLabel(message: NativeMessage) {
    // A new formatter is built on each composition, so no SimpleDateFormat instance is shared; the
    // pattern gives the full weekday, abbreviated month, day of month and four-digit year in the
    // device locale.
    Text(
        SimpleDateFormat("EEEE, MMM d, yyyy", Locale.getDefault()).format(Date(message.timestamp)),
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = Palette.secondary,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
internal fun MessageBody(message: NativeMessage) {
    Text(message.text, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
}

/** Label of a media message's preview button. */
@Composable
internal fun MediaButtonLabel(message: NativeMessage) {
    // Only a MIME type starting with video/ gets the play label; any other type, or a missing one,
    // counts as a photo.
    Text(if (message.mimeType?.startsWith("video/") == true) "Play video" else "View photo")
}

@Composable
internal fun RetryButtonLabel() = Row(content = ChatLabels.notSentRetry)
