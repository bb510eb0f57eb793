package ca.brinevan.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.update

/** The signed-in frame: the MainTab tabs over a bottom tab bar, and the My account page. */
@Composable
fun Workspace(repo: StaffRepository, employee: EmployeeDoc) {
    var tab by remember { mutableStateOf(MainTab.CLOCK) }
    var account by remember { mutableStateOf(false) }
    var inConversation by remember { mutableStateOf(false) }
    var unread by remember { mutableStateOf(0) }
    val people = watch(remember { repo.staffDirectory() }, emptyList()).data
    // Only a destination meant for this account opens its room.
    val destination = NotificationRouter.destination.collectAsState().value
        ?.takeIf { it.recipientId == employee.uid }
    LaunchedEffect(destination) {
        if (destination != null) {
            tab = MainTab.CHAT
            account = false
        }
    }
    val chatShown = tab == MainTab.CHAT && !account
    Column(Modifier.fillMaxSize().background(Palette.canvas)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Chat stays composed for the unread count on its tab; hidden, it is inactive and unseen.
            Box(if (chatShown) Modifier.fillMaxSize() else Modifier.size(0.dp).clearAndSetSemantics {}) {
                MatrixChatScreen(
                    repo, employee, people,
                    targetRoomId = destination?.roomId.orEmpty(),
                    active = chatShown,
                    onConversationChanged = { inConversation = it },
                    onUnreadChanged = { unread = it },
                    targetRequestId = destination?.requestId ?: 0L,
                    onTargetConsumed = { id -> NotificationRouter.destination.update { consumeChatDestination(it, id) } },
                )
            }
            if (account) {
                MyAccountPage(repo, employee, onBack = { account = false })
            } else {
                when (tab) {
                    MainTab.CHAT -> Unit
                    MainTab.CLOCK -> ClockScreen(repo, employee, onViewShifts = { tab = MainTab.SHIFTS })
                    MainTab.SHIFTS -> ScheduleScreen(repo, employee)
                    MainTab.TOOLS -> ToolsScreen(repo, employee)
                }
            }
        }
        if (!account && !(chatShown && inConversation)) {
            Row(
                Modifier.fillMaxWidth().background(Palette.card).padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                MainTab.entries.forEach { item ->
                    Column(
                        Modifier.selectable(selected = item == tab, onClick = { tab = item }).padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StaffGlyph(item.icon, item == tab)
                            if (item == MainTab.CHAT && unread > 0) {
                                Text(
                                    if (unread > 99) "99+" else unread.toString(),
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.background(MaterialTheme.colorScheme.error, CircleShape)
                                        .padding(horizontal = 5.dp),
                                )
                            }
                        }
                        Text(
                            item.text,
                            color = if (item == tab) Palette.accent else Palette.secondary,
                            fontWeight = if (item == tab) FontWeight.SemiBold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                Column(
                    Modifier.clickable { account = true }.padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StaffGlyph("me")
                    ProvideTextStyle(MaterialTheme.typography.labelMedium.copy(color = Palette.secondary, fontWeight = FontWeight.Normal)) {
                        Row(content = AppContent.myAccountTabLabel)
                    }
                }
            }
        }
    }
}
