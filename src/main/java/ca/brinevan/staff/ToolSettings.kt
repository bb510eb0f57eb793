/*
 * Lists the stored tool links and lets the user open an editor to change one or add a new one.
 * ToolSettingsDialog passes the remembered repo.allTools() value and an empty list to watch, then
 * reads error, loading and data from the result. When isEditingLink is set, the list dialog is
 * replaced by ToolLinkEditor, which gets the selected link or null for a new one. The editor keeps
 * each field in its own state, seeded from that link, and saves through repo.saveTool in a
 * coroutine. It closes only after the save returns without throwing, and its onClose clears
 * isEditingLink to bring the list back.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ToolSettingsDialog(
    repo: StaffRepository,
    stores: List<StoreDoc>,
    onClose: () -> Unit
) {
    // remember keeps the same allTools() value across recompositions, so watch is not handed a
    // fresh one on every pass.
    val ui = watch(remember { repo.allTools() }, emptyList())
    val selected = remember {
        mutableStateOf<ToolLink?>(null)
    }
    // Only one dialog is shown at a time: true shows the editor, false shows the list. The
    // editor's onClose resets this to false, but selected keeps its last value until the next
    // button press overwrites it.
    val isEditingLink = remember {
        mutableStateOf(false)
    }
    if (isEditingLink.value) {
        // The editor leaves composition whenever isEditingLink turns false, so its remembered
        // field state is dropped. Each time it opens, it is seeded again from the link passed
        // here.
        ToolLinkEditor(
            repo = repo,
            stores = stores,
            link = selected.value,
            onClose = {
                isEditingLink.value = false
            }
        )
    } else {
        AlertDialog(
            onDismissRequest = onClose,
            confirmButton = {
                TextButton(onClick = onClose) {
                    Text(
                        "Done"
                    )
                }
            },
            title = {
                Text(
                    "Tool settings"
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(
                        rememberScrollState()
                    )
                ) {
                    // Error, loading text and the list can appear together; whatever ui.data holds
                    // is still drawn below them.
                    ui.error?.let {
                        SyncError(
                            it
                        )
                    }
                    if (ui.loading) {
                        Text(
                            "Loading…"
                        )
                    }
                    ui.data.forEach { link ->
                        OutlinedButton(
                            onClick = {
                                selected.value = link
                                isEditingLink.value = true
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Inactive links stay listed but get a suffix, so an inactive link
                            // titled "Schedule" reads "Schedule · Hidden".
                            Text(
                                link.doc.title + if (link.doc.active) {
                                    ""
                                } else {
                                    " · Hidden"
                                }
                            )
                        }
                    }
                    // A null selection makes the editor start from defaults and a new client id.
                    TextButton(
                        onClick = {
                            selected.value = null
                            isEditingLink.value = true
                        }
                    ) {
                        Text(
                            "Add link"
                        )
                    }
                }
            }
        )
    }
}

@Composable
private fun ToolLinkEditor(
    repo: StaffRepository,
    stores: List<StoreDoc>,
    link: ToolLink?,
    onClose: () -> Unit
) {
    // The id is remembered, so a new link keeps one id across recompositions and across repeated
    // save attempts after a failure.
    val id: String = remember {
        link?.id ?: newClientId()
    }
    val title = remember {
        mutableStateOf(link?.doc?.title ?: "")
    }
    val subtitle = remember {
        mutableStateOf(link?.doc?.subtitle ?: "")
    }
    val url = remember {
        mutableStateOf(link?.doc?.url ?: "https://")
    }
    val order = remember {
        mutableStateOf((link?.doc?.order ?: 0).toString())
    }
    val active = remember {
        mutableStateOf(link?.doc?.active ?: true)
    }
    // New links default to being visible to all three roles.
    val roles = remember {
        mutableStateOf(
            link?.doc?.roles ?: listOf(
                "staff",
                "manager",
                "admin"
            )
        )
    }
    // An empty list is shown to the user as meaning all locations.
    val storeIds = remember {
        mutableStateOf(link?.doc?.storeIds ?: emptyList())
    }
    val error = remember {
        mutableStateOf<String?>(null)
    }
    val saving = remember {
        mutableStateOf(false)
    }
    val scope = rememberCoroutineScope()
    // Save is enabled only when the order text parses as an Int. For example, "10" passes, while
    // "1.5" or "" disables Save. The title must also contain non-blank text and at least one role
    // must be ticked.
    val canSave = !saving.value &&
        title.value.isNotBlank() &&
        roles.value.isNotEmpty() &&
        order.value.toIntOrNull() != null
    // The Save button is enabled only while canSave holds, which is what the toInt call below
    // relies on.
    fun save() {
        // Setting saving before the launch disables Save, Cancel and outside dismissal while the
        // request runs.
        saving.value = true
        // The previous error is cleared so a stale message is not shown during a new attempt.
        error.value = null
        scope.launch {
            try {
                repo.saveTool(
                    ToolLinkRequest(
                        id = id,
                        title = title.value.trim(),
                        subtitle = subtitle.value.trim(),
                        url = url.value.trim(),
                        order = order.value.toInt(),
                        active = active.value,
                        roles = roles.value,
                        storeIds = storeIds.value,
                        version = link?.doc?.version ?: 0
                    )
                )
                // Closing happens only after saveTool returns without throwing, so on failure the
                // dialog stays open with the user's input intact.
                onClose()
            } catch (x: Exception) {
                // A fallback text is used when the exception carries no message, so a failure
                // always shows something.
                error.value = x.message ?: "Link was not saved"
            } finally {
                // finally turns saving off after both success and failure, re-enabling the
                // buttons.
                saving.value = false
            }
        }
    }
    // imePadding keeps the dialog clear of the on-screen keyboard while fields are edited.
    AlertDialog(
        onDismissRequest = {
            if (!saving.value) onClose()
        },
        confirmButton = {
            Button(
                onClick = ::save,
                enabled = canSave
            ) {
                Text(
                    if (saving.value) {
                        "Saving…"
                    } else {
                        "Save"
                    }
                )
            }
        },
        modifier = Modifier.imePadding(),
        dismissButton = {
            TextButton(
                onClick = onClose,
                enabled = !saving.value
            ) {
                Text(
                    "Cancel"
                )
            }
        },
        title = {
            Text(
                "Tool link"
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(
                    rememberScrollState()
                )
            ) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = {
                        title.value = it
                    },
                    label = {
                        Text(
                            "Title"
                        )
                    },
                    singleLine = true
                )
                OutlinedTextField(
                    value = subtitle.value,
                    onValueChange = {
                        subtitle.value = it
                    },
                    label = {
                        Text(
                            "Subtitle"
                        )
                    }
                )
                OutlinedTextField(
                    value = url.value,
                    onValueChange = {
                        url.value = it
                    },
                    label = {
                        Text(
                            "Link"
                        )
                    },
                    singleLine = true
                )
                // Any text is accepted while typing; invalid numbers only disable Save through
                // canSave and are never rejected here.
                OutlinedTextField(
                    value = order.value,
                    onValueChange = {
                        order.value = it
                    },
                    label = {
                        Text(
                            "Sort order"
                        )
                    },
                    singleLine = true
                )
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Checkbox(
                        checked = active.value,
                        onCheckedChange = {
                            active.value = it
                        }
                    )
                    Text(
                        "Show this link"
                    )
                }
                Text(
                    "Visible to roles"
                )
                // These are the same three role values used as the default for new links. Each box
                // is ticked when its value is in roles.
                listOf(
                    "staff",
                    "manager",
                    "admin"
                ).forEach { value ->
                    Row(
                        verticalAlignment = Alignment.Top
                    ) {
                        Checkbox(
                            checked = roles.value.contains(value),
                            onCheckedChange = {
                                roles.value = if (it) {
                                    // A role is only added from an unticked box, so this row does
                                    // not create duplicates. Removing drops the first matching
                                    // entry.
                                    roles.value + value
                                } else {
                                    roles.value - value
                                }
                            }
                        )
                        // Only the label is capitalised, for example "staff" shows as "Staff". The
                        // stored role value stays lowercase.
                        Text(
                            value.replaceFirstChar { it.uppercase() }
                        )
                    }
                }
                Text(
                    "Locations · none selected means all locations"
                )
                // There is one box per store passed in. Ids in storeIds that match none of these
                // stores are never shown and are saved unchanged.
                stores.forEach { store ->
                    Row(
                        verticalAlignment = Alignment.Top
                    ) {
                        Checkbox(
                            checked = storeIds.value.contains(store.id),
                            onCheckedChange = {
                                storeIds.value = if (it) {
                                    storeIds.value + store.id
                                } else {
                                    storeIds.value - store.id
                                }
                            }
                        )
                        Text(
                            store.name
                        )
                    }
                }
                // Save failures appear at the bottom of the form, below the fields the user may
                // need to correct.
                error.value?.let {
                    SyncError(
                        it
                    )
                }
            }
        }
    )
}
