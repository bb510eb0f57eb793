package ca.brinevan.staff

import androidx.compose.runtime.Composable

/**
 * The chat screen on the native Matrix client: room list, conversation, new chat and recovery.
 * refreshGrant fetches a new login grant when the session must sign in again.
 */
@Composable
fun NativeMatrixChat(
    user: EmployeeDoc,
    people: List<EmployeeDoc>,
    grant: MatrixLoginGrant,
    targetRoomId: String,
    active: Boolean,
    onConversationChanged: (Boolean) -> Unit,
    onUnreadChanged: (Int) -> Unit,
    refreshGrant: suspend () -> MatrixLoginGrant,
    targetRequestId: Long,
    onTargetConsumed: (Long) -> Unit,
) {
    TODO("#8")
}

/** Checks a grant before the Android client signs in with it; the server URL loses any trailing slash. */
internal fun forAndroid(grant: MatrixLoginGrant): MatrixLoginGrant {
    check(grant.homeserverUrl.isNotBlank() && grant.localpart.isNotBlank() && grant.jwt.isNotBlank()) {
        "Chat sign-in is incomplete. Reopen Chats."
    }
    return grant.copy(homeserverUrl = grant.homeserverUrl.trimEnd('/'))
}
