/*
 * Lists store locations and opens an editor for one of them, where staff enter a name, look up the
 * address, pick one result and set the radius, time zone and hours. StoreSettingsDialog keeps the
 * current draft: null shows the list, and any other value shows StoreEditor for that store. The
 * editor runs address searches in coroutines and uses a generation counter so that only the newest
 * search changes the form. Coordinates come only from a chosen search result or from the saved
 * store. Save is enabled only while every field passes validation.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable fun StoreSettingsDialog(repo: StaffRepository, stores: List<StoreDoc>, onClose: () -> Unit) {
    var draft by remember { mutableStateOf<StoreDoc?>(null) }
    if (draft == null) {
        // Tapping a store name opens that store for editing. Add location starts a draft with a
        // fresh id from newClientId().
        AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = { draft = StoreDoc(id = newClientId()) }) { Text("Add location") } }, dismissButton = { TextButton(onClose) { Text("Close") } }, title = { Text("Locations") }, text = { Column(modifier = Modifier.verticalScroll(rememberScrollState())) { if (stores.isEmpty()) Text("Add your first location before assigning employees or clocking in."); for (store in stores) TextButton(onClick = { draft = store }) { Text(store.name) } } })
    } else {
        val current = draft!!
        // Keying by id ties the editor's remembered fields to this store, so a different store
        // starts from its own values. Closing the editor clears the draft and returns to the list.
        key(current.id) { StoreEditor(repo, current, { draft = null }) }
    }
}

@Composable private fun StoreEditor(repo: StaffRepository, original: StoreDoc, onClose: () -> Unit) {
    // The saved coordinates are reused only when both latitude and longitude are present and the
    // candidate reports valid. Otherwise the address must be looked up again before Save is
    // enabled.
    var name by remember { mutableStateOf(original.name) }; var address by remember { mutableStateOf(original.address) }; var selectedCandidate by remember { mutableStateOf(original.latitude?.let { latitude -> original.longitude?.let { longitude -> AddressCandidate(original.address, latitude, longitude).takeIf { it.valid } } }) }
    // The job and generation are held as MutableState objects rather than delegated vars, so
    // running coroutines read the current value instead of a value captured at launch.
    var candidates by remember { mutableStateOf(emptyList<AddressCandidate>()) }; var lookingUp by remember { mutableStateOf(false) }; val lookupJob = remember { mutableStateOf<Job?>(null) }; val lookupGeneration = remember { mutableStateOf(0) }
    var radius by remember { mutableStateOf(original.radiusMeters.toString()) }; var timezone by remember { mutableStateOf(original.timezone) }; var opening by remember { mutableStateOf(original.openingTime) }; var closing by remember { mutableStateOf(original.closingTime) }; var saving by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    // Hours must be two-digit 24-hour HH:mm. "09:30" and "23:59" pass, while "9:30" and "24:00"
    // fail.
    val scope = rememberCoroutineScope(); val radiusValue = radius.toDoubleOrNull(); val hoursValid = opening.matches(Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")) && closing.matches(Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$"))
    val latitude = selectedCandidate?.latitude; val longitude = selectedCandidate?.longitude
    // The radius must parse to a number from 25 to 500. For example, "100" passes, and "20" or
    // "abc" leave Save disabled.
    val valid = hoursValid && name.isNotBlank() && latitude != null && latitude.isFinite() && latitude in -90.0..90.0 && longitude != null && longitude.isFinite() && longitude in -180.0..180.0 && radiusValue != null && radiusValue in 25.0..500.0 && timezone.isNotBlank()
    AlertDialog(onDismissRequest = { if (!saving) onClose() }, modifier = Modifier.imePadding(), title = { Text("Store location") }, text = { Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Changes apply to future clock-ins. Existing attendance and assigned shift times stay unchanged.")
        OutlinedTextField(name, { name = it }, label = { Text("Store name") }, enabled = !saving, singleLine = true)
        OutlinedTextField(address, {
            // Editing the address abandons any running search and the previous selection.
            lookupGeneration.value += 1; lookupJob.value?.cancel(); lookupJob.value = null; lookingUp = false
            // The typed text no longer matches the chosen coordinates, so the selection and any
            // listed results are dropped.
            address = it
            selectedCandidate = null; candidates = emptyList(); error = null
        }, label = { Text("Store address") }, enabled = !saving)
        Text("Find the store address, then select the correct result. Your device's GPS is not used.")
        val canLookupAddress = !saving && !lookingUp && address.isNotBlank()
        OutlinedButton(onClick = {
            lookingUp = true; error = null; candidates = emptyList(); val query = address.trim()
            // Results of older searches are ignored once the generation moves on.
            val generation = lookupGeneration.value + 1; lookupGeneration.value = generation
            lookupJob.value = scope.launch {
                // Results are written only if no newer search or edit has moved the generation on.
                try { val foundCandidates = findAddress(query); if (lookupGeneration.value == generation) candidates = foundCandidates
                } catch (cancelled: CancellationException) {
                    // The Cancel button moves the generation on before cancelling, so this message
                    // only appears for cancellations that leave the generation unchanged.
                    if (lookupGeneration.value == generation) { error = "Address search cancelled. Tap Find address to retry."; lookingUp = false }
                } catch (lookupError: Exception) {
                    // The exception's message is shown, and the fixed text is used only when that
                    // message is null.
                    if (lookupGeneration.value == generation) { error = lookupError.message ?: "Could not find this address."; lookingUp = false }
                } finally { if (lookupGeneration.value == generation) lookingUp = false }
            }
        }, enabled = canLookupAddress) {
            Text(if (lookingUp) "Finding address…" else "Find address")
        }
        // Moving the generation on first makes the cancelled job skip all of its state updates, so
        // the message and flag set here are the ones the user sees.
        if (lookingUp) TextButton({ lookupGeneration.value += 1; lookupJob.value?.cancel(); lookingUp = false; error = "Address search cancelled. Tap Find address to retry." }) { Text("Cancel address search") }
        if (candidates.isNotEmpty()) { Text("Select and confirm the correct work location:") }
        // Choosing a result takes its coordinates, replaces the address text with the result's
        // label and closes the list.
        for (candidate in candidates) OutlinedButton({ selectedCandidate = candidate; address = candidate.label; candidates = emptyList(); error = null }, modifier = Modifier.fillMaxWidth(), enabled = !saving) { Column { Text(candidate.label); Text("Latitude: ${candidate.latitude} · Longitude: ${candidate.longitude}"); Text("Use this address") } }
        selectedCandidate?.let { confirmed -> Text("Confirmed location: ${confirmed.label}"); Text("Latitude: ${confirmed.latitude} · Longitude: ${confirmed.longitude}") }
        OutlinedTextField(radius, { radius = it }, label = { Text("Clock-in warning radius, metres") }, enabled = !saving, singleLine = true)
        OutlinedTextField(timezone, { timezone = it }, label = { Text("Time zone") }, enabled = !saving, singleLine = true)
        OutlinedTextField(opening, { opening = it }, label = { Text("Opens") }, enabled = !saving, singleLine = true)
        OutlinedTextField(closing, { closing = it }, label = { Text("Closes") }, enabled = !saving, singleLine = true)
        // A closing time at or before the opening time crosses midnight.
        if (hoursValid && closing <= opening) { Text("Closes the following day") }
        // Save stays disabled during a search, so a pending lookup cannot change the address while
        // it is being saved.
        error?.let { SyncError(it) } } }, confirmButton = { Button(enabled = valid && !saving && !lookingUp, onClick = { saving = true; error = null; scope.launch {
            // The !! operators hold because valid already required latitude, longitude and
            // radiusValue to be non-null. isNew is true when the original name is blank. The
            // editor closes only after saveStore returns, and a failure resets saving so the form
            // can be edited and saved again.
            try { repo.saveStore(original.copy(name = name.trim(), address = address.trim(), latitude = latitude!!, longitude = longitude!!, radiusMeters = radiusValue!!, timezone = timezone.trim(), openingTime = opening, closingTime = closing), isNew = original.name.isBlank()); onClose() } catch (saveError: Exception) { error = saveError.message; saving = false } } }) { Text(if (saving) "Please wait…" else "Save location") } }, dismissButton = { TextButton(onClose, enabled = !saving) { Text("Cancel") } })
}
