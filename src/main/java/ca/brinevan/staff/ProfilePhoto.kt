package ca.brinevan.staff

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun EmployeeAvatar(
    name: String,
    avatarBase64: String,
    modifier: Modifier = Modifier.size(48.dp),
) {
    // Keyed on the string so decoding reruns only when the photo changes, not on every
    // recomposition; a null result falls back to the name-based avatar.
    val photo = remember(avatarBase64) { decodeProfilePhoto(avatarBase64) }
    if (photo == null) {
        Avatar(name)
    } else {
        Image(
            bitmap = photo,
            contentDescription = "$name profile photo",
            contentScale = ContentScale.Crop,
            modifier = modifier.clip(CircleShape),
        )
    }
}

@Composable
fun ProfileAvatarEditor(repo: StaffRepository, self: EmployeeDoc) {
    val scope = rememberCoroutineScope()
    // Keyed on uid so a stale saving flag or error is dropped when a different employee is shown.
    var saving by remember(self.uid) { mutableStateOf(false) }
    var error by remember(self.uid) { mutableStateOf<String?>(null) }

    // Only the signed-in user may change their own photo; an empty string removes it.
    fun save(photo: String) {
        // The saving flag stops a second tap from launching an overlapping update while one is in
        // flight.
        if (saving || repo.currentUid != self.uid) return
        saving = true
        error = null
        scope.launch {
            try {
                repo.updateMyAvatar(photo)
            } catch (e: Exception) {
                error = e.message ?: "Unable to save profile photo. Try again."
            } finally {
                // Runs on success and failure alike, so the buttons are always re-enabled.
                saving = false
            }
        }
    }

    // Picked photos go through save, so they get the same guards.
    val pickPhoto = rememberProfilePhotoPicker(onPhoto = ::save, onError = { error = it })

    Column {
        EmployeeAvatar(name = self.displayName, avatarBase64 = self.avatarBase64)
        TextButton(onClick = pickPhoto, enabled = !saving) {
            Text(if (saving) "Saving…" else "Change photo")
        }
        if (self.avatarBase64.isNotEmpty()) {
            TextButton(onClick = { save("") }, enabled = !saving) {
                Text(text = "Remove photo")
            }
        }
        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
