/*
 * Renders one contact row of a lazy new-chat list, picking the contact from items by index. When
 * groupState is true, the row is a checkbox that adds or removes the contact's uid in the shared
 * selectedState set. Otherwise, a full-width button runs a NewChatCreateAction built for that
 * contact. Both controls are disabled while busyState is true.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class NewChatContactItem(
    private val items: List<EmployeeDoc>,
    private val ready: Boolean,
    private val coroutineScope: CoroutineScope,
    private val create: suspend (List<EmployeeDoc>, String) -> Unit,
    private val groupState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<String>>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val nameState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, so the list's item count has to match items.size or this
        // throws.
        val person = items[index]
        if (groupState.value) {
            // Group mode: pick several contacts with checkboxes
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Remembered per person, and it reads selectedState only when toggled. With {a}
                // selected, ticking b gives {a, b}; because it is a set, adding a uid twice
                // changes nothing.
                val onCheckedChange = remember(person) {
                    { checked: Boolean ->
                        selectedState.value =
                            if (checked) selectedState.value + person.uid else selectedState.value - person.uid
                    }
                }
                Checkbox(
                    checked = selectedState.value.contains(person.uid),
                    onCheckedChange = onCheckedChange,
                    enabled = !busyState.value,
                )
                Text(person.displayName)
            }
        } else {
            // The button also needs ready, so being busy or not ready leaves it disabled.
            val enabled = !busyState.value && ready
            // Rebuilt whenever ready, coroutineScope, create or person changes, so the click
            // action never keeps an outdated ready flag or contact.
            val onClick = remember(ready, coroutineScope, create, person) {
                NewChatCreateAction(
                    person, ready, coroutineScope, busyState, errorState, create, nameState,
                )
            }
            TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                NewChatButtonLabel(person)
            }
        }
    }
}
