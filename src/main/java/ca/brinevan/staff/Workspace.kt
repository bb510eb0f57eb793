package ca.brinevan.staff

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The signed-in frame; its tabs and account page come with issue #3. */
@Composable
fun Workspace(repo: StaffRepository, employee: EmployeeDoc) {
    Column(Modifier.fillMaxSize()) {
        Text(employee.displayName)
    }
}
