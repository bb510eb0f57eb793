package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A link shows for its roles and stores; one with no stores is for every store. */
private fun ToolDoc.visibleTo(employee: EmployeeDoc): Boolean =
    employee.role in roles && (storeIds.isEmpty() || storeIds.any { it in employee.storeIds })

/**
 * The work links for the employee, opened in the browser or, for mode "embedded", in the app;
 * managers and admins also get the link and location settings.
 */
@Composable
fun ToolsScreen(repo: StaffRepository, employee: EmployeeDoc) {
    val tools = watch(remember { repo.tools() }, emptyList())
    val stores = watch(remember { repo.stores() }, emptyList())
    val openedTool = remember { mutableStateOf<ToolLink?>(null) }
    var embeddedTool by remember { mutableStateOf<ToolLink?>(null) }
    var settings by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(openedTool.value) { if (openedTool.value != null) openToolInBrowser(openedTool) }
    val embedded = embeddedTool
    if (embedded != null) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { embeddedTool = null }, content = AppContent.embeddedToolBackLabel)
                Text(embedded.doc.title, style = MaterialTheme.typography.titleMedium)
            }
            EmbeddedWebPage(embedded.doc.url)
        }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AppContent.toolsTitle()
        tools.error?.let { SyncError(it) }
        if (tools.loading) Text("Loading…")
        tools.data.filter { it.doc.visibleTo(employee) }.forEach { link ->
            OutlinedButton(
                onClick = { if (link.doc.mode == "embedded") embeddedTool = link else openedTool.value = link },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.fillMaxWidth()) {
                    Text(link.doc.title)
                    if (link.doc.subtitle.isNotBlank()) Text(link.doc.subtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (employee.canManage) {
            OutlinedButton(onClick = { settings = "tools" }, modifier = Modifier.fillMaxWidth(), content = ToolsAndAccountLabels.manageLinksLabel)
            OutlinedButton(onClick = { settings = "stores" }, modifier = Modifier.fillMaxWidth(), content = ToolsAndAccountLabels.manageLocationsLabel)
            AdminEntries(repo, employee)
        }
    }
    when (settings) {
        "tools" -> ToolSettingsDialog(repo, stores.data) { settings = null }
        "stores" -> StoreSettingsDialog(repo, stores.data) { settings = null }
    }
}
