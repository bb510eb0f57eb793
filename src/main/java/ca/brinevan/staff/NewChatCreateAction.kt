/*
 * Turns a tap on a colleague into one guarded background request to start a chat. The action
 * object is itself a no-argument function, so it can be passed directly as an onClick. Each tap
 * checks readiness and a shared busy flag, clears the error text and launches newChatStart in the
 * given scope. A small composable draws a person's avatar and name as the button's label.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts a chat with [people], one for a direct chat; ignored until ready and while another request runs. */
internal class NewChatCreateAction(
    private val people: List<EmployeeDoc>,
    private val ready: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val create: suspend (List<EmployeeDoc>, String) -> Unit,
    private val nameState: MutableState<String>,
) : () -> Unit {
    /**
     * Wraps a single person in a list, so a direct chat goes through the same path as a group.
     */
    constructor(
        person: EmployeeDoc,
        ready: Boolean,
        scope: CoroutineScope,
        busyState: MutableState<Boolean>,
        errorState: MutableState<String>,
        create: suspend (List<EmployeeDoc>, String) -> Unit,
        nameState: MutableState<String>,
    ) : this(listOf(person), ready, scope, busyState, errorState, create, nameState)

    override fun invoke() {
        // The busy flag is set synchronously, before launch, so a second tap that lands before the
        // coroutine runs is dropped.
        if (!ready || busyState.value) return
        busyState.value = true
        errorState.value = ""
        scope.launch {
            try {
                newChatStart(create, people, nameState)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                errorState.value = e.message ?: "Chat could not start. Please retry."
            } finally {
                // Clearing busy in finally re-enables the action after success, failure or
                // cancellation alike.
                busyState.value = false
            }
        }
    }
}

@Composable
internal fun NewChatButtonLabel(person: EmployeeDoc) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        EmployeeAvatar(person.displayName, person.avatarBase64, Modifier.size(34.dp))
        Spacer(Modifier.width(10.dp))
        Text(person.displayName, color = Palette.ink)
    }
}
