package ca.brinevan.staff

import androidx.compose.runtime.Composable

// Stand-in declarations so this branch compiles; the lead deletes this file when merging.
@Composable
fun ClockScreen(repo: StaffRepository, employee: EmployeeDoc, onViewShifts: () -> Unit) {}


