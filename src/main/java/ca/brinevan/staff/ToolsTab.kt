package ca.brinevan.staff

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

/** Minimal stand-in until issue #6's Tools tab lands: the manager entries. */
@Composable
fun ToolsScreen(repo: StaffRepository, employee: EmployeeDoc) {
    Column { if (employee.canManage) AdminEntries(repo, employee) }
}
