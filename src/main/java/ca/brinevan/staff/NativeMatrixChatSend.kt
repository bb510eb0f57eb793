package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.auth.FirebaseAuth
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.RoomInfo
import org.matrix.rustcomponents.sdk.Timeline

/** True while target belongs to the signed-in user and the session's current client. */
internal fun owned(session: AndroidMatrixSession, target: ChatTimelineBinding<Timeline, Client>): Boolean {
    val client = session.client ?: return false
    return target.isOwnedBy(FirebaseAuth.getInstance().currentUser?.uid, client)
}

/**
 * Whether the room is a one-to-one chat: marked direct, or unnamed with exactly one other member
 * who is a colleague from currentPeople.
 */
internal fun isDirectConversation(
    session: AndroidMatrixSession,
    currentPeople: State<List<EmployeeDoc>>,
    user: EmployeeDoc,
    info: RoomInfo,
): Boolean {
    if (info.isDirect) return true
    fun staffId(uid: String) = "@staff_" + matrixHash(uid) + ":"
    val others = info.heroes.filterNot { it.userId.startsWith(staffId(user.uid)) }
    return info.rawName.isNullOrBlank() && others.size == 1 &&
        colleagueByMatrixId(currentPeople.value, others[0].userId) != null
}

/** After a send, clears the room's draft unless something new was typed meanwhile. */
internal suspend fun MutableState<ChatDrafts>.updateDraftsAfterSend(roomId: String, sent: String) =
    clearDraftIfUnchanged(roomId, sent, this)
