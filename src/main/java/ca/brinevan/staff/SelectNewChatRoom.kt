/*
 * Selects a newly created chat room and clears the newChat flag.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Timeline

internal fun selectNewChatRoom(id: String, title: String, contacts: List<EmployeeDoc>, roomState: MutableState<ChatRoomState<NativeRoom, Timeline, Client>>, messages: MutableState<List<NativeMessage>>, newChat: MutableState<Boolean>) = run {
    // The last NativeRoom argument is true only when exactly one contact was picked.
    selectRoom(roomState, messages, NativeRoom(id, title, false, 0u, contacts.size == 1))
    newChat.value = false
}
