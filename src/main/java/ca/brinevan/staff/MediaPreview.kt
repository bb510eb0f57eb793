package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import org.matrix.rustcomponents.sdk.MediaSource

/** A media message opened for preview: where its file is and its MIME type. */
internal data class MediaPreview(
    val source: MediaSource,
    val mimeType: String,
)

/** Opens the preview of a media message; messages without media open nothing. */
internal fun openMediaPreview(message: NativeMessage, preview: MutableState<MediaPreview?>) {
    val source = message.media ?: return
    preview.value = MediaPreview(source, message.mimeType ?: "image/jpeg")
}
