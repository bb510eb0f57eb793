package ca.brinevan.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Stand-in for issue #3's Workspace: the tab labels, showing the Tools tab only. */
@Composable
fun Workspace(repo: StaffRepository, employee: EmployeeDoc) {
    var tab by remember { mutableStateOf(MainTab.CLOCK) }
    Column(Modifier.fillMaxSize()) {
        Text(employee.displayName)
        Box(Modifier.weight(1f)) { if (tab == MainTab.TOOLS) ToolsScreen(repo, employee) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MainTab.entries.forEach { Text(it.text, Modifier.clickable { tab = it }.padding(8.dp)) }
        }
    }
}
