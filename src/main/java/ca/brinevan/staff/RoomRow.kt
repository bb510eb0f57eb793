/*
 * Draws one room of a lazy list as a full-width white clickable surface holding NativeRoomContent,
 * then a thin divider inset 76 dp. A click passes the room and the three shared states to
 * nativeRoomClick.
 */
package ca.brinevan.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class RoomRow(
    private val items: List<NativeRoom>,
    private val roomState: MutableState<NativeRoomState>,
    private val messages: MutableState<List<NativeMessage>>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        // Remembered with roomState and room as keys, so the same lambda survives recomposition
        // and is rebuilt only when either changes; messages and error stay as they were when it
        // was built.
        val onClick = remember(roomState, room) { { nativeRoomClick(room, roomState, messages, error) } }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            color = Color.White,
        ) {
            NativeRoomContent(room)
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            thickness = 0.5.dp,
            color = Palette.line,
        )
    }
}
