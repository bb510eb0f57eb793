/*
 * Shows one week of shifts: the user's own, and for managers a team list whose rows open a shift
 * editor. The week is held as a Monday "yyyy-MM-dd" string. Changing it rebuilds the repository
 * queries through remember keys, and rows are filtered back to the week by their local date
 * string. While the editor is open it replaces the whole screen. ShiftEditor keeps its form in
 * local states and opens dialogs to pick an employee, a store or a time. It passes saving and
 * removal to saveShiftAndClose and removeShiftAndClose together with its problem and saving states
 * and the onClose callback.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Dates are handled as UTC midnights, so whole days are exact multiples of this.
 */
private const val DAY_MS = 86_400_000L
/**
 * Number of team rows shown before "Load remaining shifts" appears.
 */
private const val TEAM_PAGE = 20

/** The Monday of the week holding [date] ("yyyy-MM-dd"); day 0, 1970-01-01, was a Thursday. */
private fun weekStartOf(date: String): String {
    // floorDiv and floorMod keep days before day 0 correct. Day 0 gives (0+3) mod 7 = 3, so its
    // week starts at day -3. Day 4 gives 0, so it is its own Monday.
    val day = Math.floorDiv(parseIsoDateUtc(date), DAY_MS)
    return formatIsoDateUtc((day - Math.floorMod(day + 3, 7)) * DAY_MS)
}

/** An admin sees every store's shifts, a manager those of the stores they manage. */
private fun teamShifts(repo: StaffRepository, employee: EmployeeDoc, fromMs: Long, toMs: Long): Flow<List<Shift>> =
    if (employee.role == "admin") repo.allShifts(fromMs, toMs)
    else combine(employee.managedStoreIds.map { repo.storeShifts(it, fromMs, toMs) }) { lists ->
        lists.flatMap { it }.sortedWith(ThenByStart(CompareByLocalDate()))
    }

/**
 * An unparseable localDate leaves the weekday blank instead of throwing. The end date is appended
 * only when it is set and differs from the start date.
 */
private fun shiftLine(shift: Shift, store: String): String {
    val doc = shift.doc
    val day = runCatching { LocalDate.parse(doc.localDate).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH) }.getOrDefault("")
    val ends = if (doc.endDate.isNotEmpty() && doc.endDate != doc.localDate) " (ends ${doc.endDate})" else ""
    return "$day ${doc.localDate} · ${doc.start}–${doc.end}$ends · $store"
}

/**
 * Admins and managers (canManage) also get the team section, the directory and the add and edit
 * buttons. Other users see only their own shifts.
 */
@Composable
fun ScheduleScreen(repo: StaffRepository, employee: EmployeeDoc) {
    val stores = watch(remember { repo.stores() }, emptyList())
    // The first store in the list that the employee belongs to supplies the zone. With none,
    // StoreDoc's default zone is used.
    val timezone = stores.data.firstOrNull { it.id in employee.storeIds }?.timezone ?: StoreDoc().timezone
    // Remembered without a key, so today's week is computed once. Only the Today button recomputes
    // it later.
    var weekStart by remember { mutableStateOf(weekStartOf(dateAtStore(timezone))) }
    var editorOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Shift?>(null) }
    val startMs = parseIsoDateUtc(weekStart)
    val weekEnd = formatIsoDateUtc(startMs + 7 * DAY_MS)
    // Stores keep their own zones, so the query reaches a day past the week on each side and rows are kept by local date.
    val mine = watch(remember(weekStart) { repo.myShifts(employee.uid, startMs - DAY_MS, startMs + 8 * DAY_MS) }, emptyList())
    // Re-created when the week or the employee changes. For non-managers it stays null, which
    // hides the team section.
    val team = if (employee.canManage) watch(remember(weekStart, employee) { teamShifts(repo, employee, startMs - DAY_MS, startMs + 8 * DAY_MS) }, emptyList()) else null
    val directory = if (employee.canManage) watch(remember { repo.staffDirectory() }, emptyList()).data else emptyList()
    // Keyed on the week, so every week starts collapsed again.
    var showAll by remember(weekStart) { mutableStateOf(false) }
    val storeName = { id: String -> stores.data.firstOrNull { it.id == id }?.name ?: id }
    // key(editing?.id) gives each edited shift, and a new shift (null), a fresh editor whose
    // remembered fields start from that shift. The early return keeps the list out of composition
    // meanwhile.
    if (editorOpen) {
        key(editing?.id) {
            ShiftEditor(repo, editing, stores.data.filter { employee.managesStore(it.id) }, directory, weekStart) { editorOpen = false }
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Previous steps back seven days. Next reuses weekEnd, which is already the following
            // Monday.
            OutlinedButton({ weekStart = formatIsoDateUtc(startMs - 7 * DAY_MS) }, content = ScheduleLabels.previousLabel)
            OutlinedButton({ weekStart = weekStartOf(dateAtStore(timezone)) }, content = ScheduleLabels.todayLabel)
            OutlinedButton({ weekStart = weekEnd }, content = ScheduleLabels.nextLabel)
        }
        Text("Week of $weekStart", style = MaterialTheme.typography.titleMedium)
        if (employee.canManage) Button({ editing = null; editorOpen = true }, content = ScheduleLabels.addShiftButtonLabel)
        Text("My shifts", fontWeight = FontWeight.Bold)
        // ISO dates are zero-padded, so string comparison orders them. This drops the extra day
        // fetched on each side of the week.
        val own = mine.data.filter { it.doc.localDate >= weekStart && it.doc.localDate < weekEnd }
        if (!mine.loading && own.isEmpty()) Text("No shifts this week.")
        own.forEach { Text(shiftLine(it, storeName(it.doc.storeId))) }
        mine.error?.let { SyncError(it) }
        if (team != null) {
            Text("Team shifts", fontWeight = FontWeight.Bold)
            val rows = team.data.filter { it.doc.localDate >= weekStart && it.doc.localDate < weekEnd }
            if (!team.loading && rows.isEmpty()) Text("No team shifts this week.")
            // With 27 rows, 20 are shown along with the load button. With exactly 20 rows, no
            // button appears.
            for (shift in if (showAll) rows else rows.take(TEAM_PAGE)) {
                // Employees missing from the directory are labelled "Former employee".
                val name = directory.firstOrNull { it.uid == shift.doc.employeeId }?.displayName ?: "Former employee"
                TextButton({ editing = shift; editorOpen = true }) { Text("$name · ${shiftLine(shift, storeName(shift.doc.storeId))}") }
            }
            if (!showAll && rows.size > TEAM_PAGE) OutlinedButton({ showAll = true }, content = ScheduleLabels.loadRemainingShiftsLabel)
            team.error?.let { SyncError(it) }
        }
    }
}

/** Adds a shift, or edits or removes [existing]; an end at or before the start ends the next day. */
@Composable
private fun ShiftEditor(
    repo: StaffRepository,
    existing: Shift?,
    stores: List<StoreDoc>,
    staff: List<EmployeeDoc>,
    defaultDate: String,
    onClose: () -> Unit,
) {
    // These states are remembered without keys, so they read existing only once. A fresh start
    // depends on the caller's key().
    val employeeId = remember { mutableStateOf(existing?.doc?.employeeId ?: "") }
    // A store is preselected only when exactly one manageable store exists.
    val storeId = remember { mutableStateOf(existing?.doc?.storeId ?: stores.singleOrNull()?.id ?: "") }
    val date = remember { mutableStateOf(existing?.doc?.localDate ?: defaultDate) }
    val start = remember { mutableStateOf(existing?.doc?.start ?: "09:00") }
    val end = remember { mutableStateOf(existing?.doc?.end ?: "17:00") }
    val problem = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf(false) }
    // Remembered, so every save attempt from this editor passes the same new id.
    val stableNewId = remember { newClientId() }
    var choosing by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The date text counts as valid only if parseIsoDateUtc does not throw. Otherwise Save stays
    // disabled.
    val dateValid = runCatching { parseIsoDateUtc(date.value) }.isSuccess
    // Removal also sets saving, so a single flag disables every control during either operation.
    val busy = saving.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (existing == null) "New shift" else "Edit shift", style = MaterialTheme.typography.titleLarge)
        Text("Employee: " + (staff.firstOrNull { it.uid == employeeId.value }?.displayName ?: "not chosen"))
        OutlinedButton({ choosing = "employee" }, enabled = !busy, content = ScheduleLabels.chooseLabel)
        Text("Store: " + (stores.firstOrNull { it.id == storeId.value }?.name ?: "not chosen"))
        OutlinedButton({ choosing = "store" }, enabled = !busy, content = ScheduleLabels.chooseLabel)
        OutlinedTextField(date.value, { date.value = it.trim() }, label = { Text("Date (YYYY-MM-DD)") }, enabled = !busy, singleLine = true)
        OutlinedButton({ choosing = "start" }, enabled = !busy) { Text("Start: ${start.value}") }
        OutlinedButton({ choosing = "end" }, enabled = !busy) { Text("End: ${end.value}") }
        // Zero-padded "HH:mm" strings compare in time order. 22:00 to 06:00 ends the next day, and
        // so does 09:00 to 09:00, because equal times count.
        if (end.value <= start.value) Text("Ends the following day")
        problem.value?.let { SyncError(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // saving is set and the problem cleared before launching, so the button disables at
            // once and an old error goes away.
            Button(
                onClick = {
                    saving.value = true; problem.value = null
                    scope.launch { saveShiftAndClose(repo, existing, stableNewId, onClose, {}, employeeId, storeId, date, start, end, problem, saving) }
                },
                enabled = !busy && dateValid && employeeId.value.isNotEmpty() && storeId.value.isNotEmpty(),
            ) { if (existing == null) ScheduleLabels.addShiftLabel(this) else Text("Save shift") }
            OutlinedButton(onClose, enabled = !busy, content = ScheduleLabels.cancelEditLabel)
        }
        if (existing != null) TextButton({ confirmRemove = true }, enabled = !busy, content = ScheduleLabels.removeShiftLabel)
    }
    // choosing names the open picker. null, or any other value, shows no dialog.
    when (val field = choosing) {
        "employee", "store" -> AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = {},
            dismissButton = { TextButton({ choosing = null }, content = ScheduleLabels.cancelDialogLabel) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val options = if (field == "store") stores.map { it.id to it.name } else staff.map { it.uid to it.displayName }
                    // A tap writes the id into whichever state the open picker serves and closes
                    // the dialog.
                    for ((id, name) in options) TextButton({ (if (field == "store") storeId else employeeId).value = id; choosing = null }) { Text(name) }
                }
            },
        )
        "start", "end" -> {
            val target = if (field == "start") start else end
            // The draft is keyed on the field, so switching between the start and end pickers
            // starts from that field's value. It is written back only on a valid confirm.
            var time by remember(field) { mutableStateOf(target.value) }
            // Zero-padded 24-hour "HH:mm", so times compare as strings.
            val valid = time.matches(Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$"))
            AlertDialog(
                onDismissRequest = { choosing = null },
                title = ScheduleLabels.chooseTimeTitle,
                text = { OutlinedTextField(time, { time = it.trim() }, label = { Text("Time (HH:mm)") }, singleLine = true) },
                confirmButton = { TextButton({ target.value = time; choosing = null }, enabled = valid, content = ScheduleLabels.chooseTimeLabel) },
                dismissButton = { TextButton({ choosing = null }, content = ScheduleLabels.cancelTimeLabel) },
            )
        }
    }
    // Confirming sets saving and removing before launching, so the editor locks while the removal
    // runs.
    if (confirmRemove && existing != null) AlertDialog(
        onDismissRequest = { confirmRemove = false },
        title = ScheduleLabels.removeShiftPrompt,
        confirmButton = {
            TextButton({
                confirmRemove = false; saving.value = true; removing.value = true
                scope.launch { removeShiftAndClose(repo, existing, onClose, problem, saving, removing) }
            }, content = ScheduleLabels.removeLabel)
        },
        dismissButton = { TextButton({ confirmRemove = false }, content = ScheduleLabels.cancelRemoveLabel) },
    )
}
