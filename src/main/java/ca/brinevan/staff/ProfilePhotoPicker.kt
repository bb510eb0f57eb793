package ca.brinevan.staff

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image

/** Hook for the system photo picker's result; the activity hands every activity result to [onActivityResult]. */
object ProfilePhotoPicker {
    const val REQUEST_CODE = 1003
    internal var pending: ((Uri?) -> Unit)? = null

    /** Hands the picker's result on; a cancelled pick delivers nothing. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val result = pending
        pending = null
        result?.invoke(if (resultCode == Activity.RESULT_OK) data?.data else null)
    }
}

/** Decodes a base64 photo; blank or undecodable gives null. */
fun decodeProfilePhoto(avatarBase64: String): ImageBitmap? {
    if (avatarBase64.isBlank()) return null
    return runCatching { Base64.getDecoder().decode(avatarBase64) }.getOrNull()?.let(::decodePhoto)
}

/** Decodes a photo file's bytes (PNG, JPEG, ...); undecodable gives null. */
fun decodePhoto(bytes: ByteArray): ImageBitmap? = runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()

/**
 * Returns the action that opens the system photo picker. The picked image is read and handed to
 * onPhoto base64-encoded; problems go to onError.
 */
@Composable
fun rememberProfilePhotoPicker(onPhoto: (String) -> Unit, onError: (String) -> Unit): () -> Unit {
    val currentOnPhoto by rememberUpdatedState(onPhoto)
    val currentOnError by rememberUpdatedState(onError)
    return remember {
        {
            val activity = AndroidRuntime.activity
            ProfilePhotoPicker.pending = pending@{ uri ->
                if (uri == null) return@pending
                try {
                    val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IllegalStateException("The photo could not be read. Try another photo.")
                    currentOnPhoto(Base64.getEncoder().encodeToString(bytes))
                } catch (e: Exception) {
                    currentOnError(e.message ?: "The photo could not be read. Try another photo.")
                }
            }
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            try {
                activity.startActivityForResult(pick, ProfilePhotoPicker.REQUEST_CODE)
            } catch (_: ActivityNotFoundException) {
                ProfilePhotoPicker.pending = null
                currentOnError("No photo picker is available on this device.")
            }
        }
    }
}
