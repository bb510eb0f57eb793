/*
 * Shows the employee's clock status, a punch button, recent clock events and their correction
 * requests. It watches repository streams for attendance state, paged history, stores and
 * corrections, and from them picks whether the next punch is an in or an out. A punch reads the
 * location, saves a PendingPunch under the uid before sending, and clears it on success or on a
 * final error code. Other failures keep it, so the next tap resends the same request. Dialogs pick
 * a store, start a new shift over a missing clock-out, or fill in a correction that
 * CorrectionDialog restores from storage and hands to submitCorrection.
 */
package ca.brinevan.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gitlive.firebase.firestore.Timestamp
import dev.gitlive.firebase.firestore.toMilliseconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Alias for the shared ClockLabels lambdas, passed as slots so each recomposition gets the same
 * instances.
 */
private val labels = ClockLabels

/** Answers that settle a punch for good; any other failure keeps it for a resend. */
private val finalPunchCodes = setOf("FAILED_PRECONDITION", "OUT_OF_RANGE", "PERMISSION_DENIED", "INVALID_ARGUMENT")

/** The Clock tab: state, the clock in/out action, recent events and correction requests. */
@Composable
fun ClockScreen(repo: StaffRepository, employee: EmployeeDoc, onViewShifts: () -> Unit) {
    val uid = employee.uid
    // Page size for history: it starts at 20, and each Show more adds 20, which re-keys the
    // history stream below.
    var limit by remember { mutableStateOf(20) }
    val state = watch(remember(uid) { repo.attendanceState(uid) }, AttendanceStateDoc(uid)).data
    // Keyed on limit as well, so raising it asks the repository for a new, longer history.
    val history = watch(remember(uid, limit) { repo.attendanceHistory(uid, limit) }, emptyList())
    val stores = watch(remember { repo.stores() }, emptyList()).data
    val corrections = watch(remember(uid) { repo.myCorrectionRequests(uid) }, emptyList())
    // Only the stores listed on the employee; this decides whether the button is enabled and
    // whether a store must be chosen.
    val myStores = stores.filter { it.id in employee.storeIds }
    // The saved punch is restored per uid; text that fails to decode becomes null instead of
    // throwing, so a bad entry is ignored.
    val pending = remember(uid) {
        mutableStateOf(readPendingPunch(uid)?.let { runCatching { Json.decodeFromString(PendingPunch.serializer(), it) }.getOrNull() })
    }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf("") }
    var locationProblem by remember { mutableStateOf(false) }
    // Store id of a clock-in refused with FAILED_PRECONDITION; when non-blank it shows Start a new
    // shift instead and supplies that punch's store.
    var openShiftStore by remember { mutableStateOf("") }
    var confirmNewShift by remember { mutableStateOf(false) }
    var choosingStore by remember { mutableStateOf(false) }
    var correcting by remember { mutableStateOf(false) }

    // A punch kept from an earlier run is dropped once the backend says it was recorded.
    LaunchedEffect(uid) {
        val saved = pending.value ?: return@LaunchedEffect
        // Any failure of the status check counts as not recorded, so the saved punch stays and the
        // button still resends it.
        if (runCatching { repo.pendingPunchStatus(saved.requestId).recorded }.getOrDefault(false)) {
            writePendingPunch(uid, null); pending.value = null
        }
    }

    // An open clock-in from an earlier day at its store counts as a missing clock-out.
    val latest = history.data.firstOrNull()
    // True only when the state is in, the newest event is an in, and its serverAt is a Timestamp
    // on a different local day at its store; a serverAt of any other type makes the let null and
    // the test false.
    val staleOpen = state.status == "in" && latest?.doc?.type == "in" && (latest.doc.serverAt as? Timestamp)?.let { at ->
        val zone = stores.firstOrNull { it.id == latest.doc.storeId }?.timezone ?: "America/Moncton"
        // The event's local date becomes ISO year-month-day text and is compared as a string with
        // dateAtStore(zone) for the same zone.
        Instant.ofEpochMilli(at.toMilliseconds().toLong()).atZone(ZoneId.of(zone)).toLocalDate().toString() != dateAtStore(zone)
    } == true
    // A saved punch keeps its own type; otherwise a current clock-in makes the next punch out,
    // while a stale one makes it in, so the user starts a new shift instead of closing an earlier
    // day's.
    val type = pending.value?.type ?: if (state.status == "in" && !staleOpen) "out" else "in"

    // replaceOpenEventId is blank except from the new-shift dialog, which passes the last event
    // id.
    fun punch(storeId: String, type: String, replaceOpenEventId: String = "") {
        busy = true; problem = ""; locationProblem = false; openShiftStore = ""
        scope.launch {
            try {
                // Location comes first; when it is missing, nothing is saved or sent, and the
                // location branch below shows the settings button.
                val position = acquireLocation()
                    ?: throw LocationAccessException("Your location could not be read. Move to an open area, then retry.")
                // Saved before sending, so a resend repeats the request id.
                val attempt = pending.value ?: PendingPunch(newClientId(), storeId, type, replaceOpenEventId)
                // An existing saved attempt is reused as is, so its request id, store and type win
                // over the arguments.
                writePendingPunch(uid, Json.encodeToString(PendingPunch.serializer(), attempt))
                pending.value = attempt
                try {
                    // A timeout throws a cancellation exception, which is an Exception and lands
                    // in the generic catch, keeping the punch for a resend.
                    withTimeout(25_000) { clockPunchAttempt(repo, attempt, position) }
                } catch (e: StaffBackendException) {
                    // Codes outside finalPunchCodes are rethrown to the generic catch, which keeps
                    // the saved punch.
                    if (e.code !in finalPunchCodes) throw e
                    writePendingPunch(uid, null); pending.value = null
                    // Only a refused clock-in offers a new shift, and it uses the store of that
                    // attempt.
                    if (e.code == "FAILED_PRECONDITION" && attempt.type == "in") openShiftStore = attempt.storeId
                    problem = e.message.orEmpty()
                    return@launch
                }
                writePendingPunch(uid, null); pending.value = null
            } catch (e: LocationAccessException) {
                problem = e.message.orEmpty(); locationProblem = true
            } catch (e: Exception) {
                // Any other failure leaves the saved punch in place, so the next tap repeats the
                // same request.
                problem = "Your punch is not confirmed yet. Check your connection, then retry. The same punch will be sent."
            } finally {
                busy = false
            }
        }
    }

    // One lazy list: the status card, the history section with paging, then the corrections
    // section.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val storeName = stores.firstOrNull { it.id == state.storeId }?.name ?: state.storeId
                Text(
                    if (state.status == "in") "Clocked in" else "Clocked out",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                if (state.status == "in" && storeName.isNotBlank()) Text(storeName, color = Palette.secondary)
                // Enabled when idle and there is either a saved punch to resend or at least one
                // store, so the else branch's first() has a store to take.
                Button(
                    enabled = !busy && (pending.value != null || myStores.isNotEmpty()),
                    onClick = {
                        val saved = pending.value
                        when {
                            saved != null -> punch(saved.storeId, saved.type)
                            myStores.size > 1 -> choosingStore = true
                            else -> punch(myStores.first().id, type)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy) "Checking location…" else if (type == "in") "Clock in" else "Clock out") }
                if (problem.isNotBlank()) SyncError(problem)
                if (locationProblem) OutlinedButton(::openLocationSettings, content = labels.openLocationSettingsLabel)
                if (openShiftStore.isNotBlank()) OutlinedButton({ confirmNewShift = true }, content = labels.startNewShiftInsteadLabel)
                OutlinedButton(onViewShifts, content = labels.viewMyShiftsLabel)
                TextButton({ correcting = true }, content = labels.requestCorrectionLabel)
            }
        }
        item(content = labels.historyHeader)
        val events = history.data
        when {
            // A sync error takes the place of the empty message, but any events already loaded are
            // still listed.
            history.error != null -> item(content = labels.historySyncError)
            events.isEmpty() && !history.loading -> item(content = labels.noHistoryText)
        }
        // Rows are keyed by event id, so they keep their identity when a longer page arrives.
        items(events.size, EventKeyAt({ it.id }, events), EventContentTypeAt({ "event" }, events)) { EventItem(events, stores).invoke(this, it) }
        // Show more appears only when the page came back full: with limit 20, twenty events show
        // it and thirteen hide it.
        if (events.size >= limit) item { TextButton({ limit += 20 }, content = labels.showMoreHistoryLabel) }
        item(content = labels.correctionsHeader)
        if (corrections.error != null) item(content = labels.correctionsSyncError)
        val requests = corrections.data
        items(requests.size, CorrectionKeyAt({ it.id }, requests), CorrectionContentTypeAt({ "correction" }, requests)) {
            CorrectionRequestItem(requests).invoke(this, it)
        }
    }

    if (choosingStore) {
        // Starts at the first store; the dialog leaves composition when closed, so reopening
        // resets the choice.
        var chosen by remember { mutableStateOf(myStores.first().id) }
        AlertDialog(
            onDismissRequest = { choosingStore = false },
            title = { Text("Where are you working?") },
            text = {
                Column {
                    myStores.forEach { store ->
                        Row(Modifier.fillMaxWidth().clickable { chosen = store.id }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(chosen == store.id, { chosen = store.id })
                            Text(store.name)
                        }
                    }
                }
            },
            confirmButton = { Button({ choosingStore = false; punch(chosen, type) }, content = labels.chooseStoreLabel) },
            dismissButton = { TextButton({ choosingStore = false }, content = labels.cancelLabel) },
        )
    }
    // Confirming punches in at the refused store and passes state.lastEventId as the event to
    // replace.
    if (confirmNewShift) {
        AlertDialog(
            onDismissRequest = { confirmNewShift = false },
            title = labels.newShiftTitle,
            text = labels.missingClockOutText,
            confirmButton = {
                Button({ confirmNewShift = false; punch(openShiftStore, "in", state.lastEventId) }, content = labels.confirmNewShiftLabel)
            },
            dismissButton = { TextButton({ confirmNewShift = false }, content = labels.cancelNewShiftLabel) },
        )
    }
    if (correcting) CorrectionDialog(repo, employee, stores) { correcting = false }
}

/**
 * Correction form: a saved PendingCorrection is restored and its fields are locked; otherwise
 * defaults come from the employee's home store. Sending runs submitCorrection with every state
 * holder and onClose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CorrectionDialog(repo: StaffRepository, employee: EmployeeDoc, stores: List<StoreDoc>, onClose: () -> Unit) {
    val storageKey = "correction-${employee.uid}"
    val saved = remember {
        readPendingPunch(storageKey)?.let { runCatching { Json.decodeFromString(PendingCorrection.serializer(), it) }.getOrNull() }
    }
    // Home is the first loaded store the employee belongs to, else any loaded store, else null.
    val home = stores.firstOrNull { it.id in employee.storeIds } ?: stores.firstOrNull()
    val pending = remember { mutableStateOf(saved) }
    // Each field prefers the saved request, then the home store; with no stores, the store id is
    // blank and the form cannot be sent.
    val storeId = remember { mutableStateOf(saved?.storeId ?: home?.id.orEmpty()) }
    val type = remember { mutableStateOf(saved?.type ?: "in") }
    val date = remember { mutableStateOf(saved?.date ?: home?.let { dateAtStore(it.timezone) }.orEmpty()) }
    val time = remember { mutableStateOf(saved?.time ?: home?.openingTime ?: "09:00") }
    val reason = remember { mutableStateOf(saved?.reason.orEmpty()) }
    val problem = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var choosingTime by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A saved request is resent unchanged, so its details stay fixed.
    val editable = pending.value == null && !saving.value
    // The date must parse as ISO year-month-day, so a one-digit month fails; time needs no check
    // because it comes from the picker or a saved request.
    val valid = storeId.value.isNotBlank() && reason.value.isNotBlank() &&
        runCatching { LocalDate.parse(date.value) }.isSuccess
    AlertDialog(
        onDismissRequest = onClose,
        title = labels.correctionTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    stores.forEach { store ->
                        FilterChip(storeId.value == store.id, { storeId.value = store.id }, { Text(store.name) }, enabled = editable)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("in" to "Clock in", "out" to "Clock out").forEach { (value, label) ->
                        FilterChip(type.value == value, { type.value = value }, { Text(label) }, enabled = editable)
                    }
                }
                OutlinedTextField(date.value, { date.value = it }, enabled = editable, singleLine = true, label = { Text("Date (YYYY-MM-DD)") })
                OutlinedButton({ choosingTime = true }, enabled = editable) { Text("Time: ${time.value}") }
                OutlinedTextField(reason.value, { reason.value = it }, enabled = editable, label = labels.correctionReasonLabel)
                if (problem.value.isNotBlank()) SyncError(problem.value)
            }
        },
        confirmButton = {
            Button(
                enabled = valid && !saving.value,
                onClick = {
                    saving.value = true; problem.value = ""
                    scope.launch { submitCorrection(storageKey, pending, storeId, type, date, time, reason, repo, problem, saving, onClose) }
                },
            ) { Text(if (saving.value) "Sending…" else "Send request") }
        },
        dismissButton = { TextButton(onClose, content = labels.cancelLabel) },
    )
    if (choosingTime) {
        // Missing or non-numeric parts become 0, and two zeros are appended so the destructuring
        // always has two values: "9" gives 9:00 and "" gives 0:00.
        val (hour, minute) = time.value.split(":").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
        val picker = rememberTimePickerState(hour, minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { choosingTime = false },
            title = labels.chooseTimeTitle,
            text = { TimeInput(picker) },
            confirmButton = {
                Button({ time.value = "%02d:%02d".format(picker.hour, picker.minute); choosingTime = false }, content = labels.chooseTimeLabel)
            },
            dismissButton = { TextButton({ choosingTime = false }, content = labels.cancelTimeLabel) },
        )
    }
}
