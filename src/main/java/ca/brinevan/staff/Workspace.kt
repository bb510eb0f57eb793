package ca.brinevan.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The signed-in frame; its tabs and account page come with issue #3 (a minimal stand-in here). */
@Composable
fun Workspace(repo: StaffRepository, employee: EmployeeDoc) {
    var tab by remember { mutableStateOf(MainTab.CLOCK) }
    Column(Modifier.fillMaxSize()) {
        Text(employee.displayName)
        Box(Modifier.weight(1f)) {
            when (tab) {
                MainTab.CLOCK -> ClockScreen(repo, employee) { tab = MainTab.SHIFTS }
                else -> Text(tab.text)
            }
        }
        Row(Modifier.fillMaxWidth()) {
            MainTab.entries.forEach { Text(it.text, Modifier.clickable { tab = it }.padding(12.dp)) }
        }
    }
}
