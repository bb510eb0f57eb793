package ca.brinevan.staff

import androidx.compose.runtime.MutableState

/** A value with its loading flag and error message. */
data class UiState<T>(
    val value: T,
    val loading: Boolean = false,
    val error: String? = null,
)

/** The open conversation; null room while the room list is shown. */
internal data class RoomWorkspace(val room: NativeRoom? = null)

/**
 * Opens the tapped room: its workspace replaces the current one and its messages start empty and
 * loading until the timeline delivers them.
 */
internal fun nativeRoomClick(
    room: NativeRoom,
    roomState: MutableState<UiState<RoomWorkspace>>,
    messages: MutableState<UiState<List<NativeMessage>>>,
    error: MutableState<String?>,
) {
    error.value = null
    if (roomState.value.value.room?.id != room.id) {
        messages.value = UiState(emptyList(), loading = true)
    }
    roomState.value = UiState(RoomWorkspace(room))
}
