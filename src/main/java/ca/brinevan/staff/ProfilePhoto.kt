package ca.brinevan.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the text button that removes the profile photo.
internal val removePhotoButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Remove photo",
    )
}
