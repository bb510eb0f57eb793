package ca.brinevan.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Minimal stand-in until issue #3's Workspace lands: the tab labels and the Tools tab. */
@Composable
fun Workspace(repo: StaffRepository, employee: EmployeeDoc) {
    var tab by remember { mutableStateOf(MainTab.CLOCK) }
    Column(Modifier.fillMaxSize()) {
        Text(employee.displayName)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MainTab.entries.forEach { Text(it.text, Modifier.clickable { tab = it }) }
        }
        if (tab == MainTab.TOOLS) ToolsScreen(repo, employee)
    }
}
