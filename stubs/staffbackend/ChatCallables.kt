// Stand-in for the staff backend: team chat rooms (a direct room between two colleagues) and the Matrix chat's
// login grant for the homeserver stand-in.
package staffbackend

import ca.brinevan.staff.DirectRoomRequest
import ca.brinevan.staff.MatrixLoginGrant
import ca.brinevan.staff.RoomDoc
import ca.brinevan.staff.RoomResult
import ca.brinevan.staff.matrixHash
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlinx.coroutines.runBlocking
import matrixhome.MatrixHomeserver

internal fun chatCallables(): Map<String, (Call) -> Any?> = mapOf(
    "openDirectRoom" to { call ->
        val self = call.employee()
        val otherUid = call.decode(DirectRoomRequest.serializer()).otherUid
        val other = StaffBackendServer.employee(otherUid)?.takeIf { it.active && it.uid != self.uid }
            ?: fail(Code.NOT_FOUND, "That colleague cannot be messaged.")
        val rooms = StaffBackendServer.db.collection("rooms")
        runBlocking {
            // The two share at most one direct room: an existing one is opened again.
            val existing = rooms.where { equalTo("kind") { "direct" } }
                .where { arrayContains("memberIds") { self.uid } }.get().documents
                .firstOrNull { otherUid in it.data(RoomDoc.serializer()).memberIds }
            val room = existing?.reference ?: rooms.document.also {
                it.set(RoomDoc.serializer(), RoomDoc(kind = "direct", name = "${self.displayName}, ${other.displayName}", memberIds = listOf(self.uid, otherUid)))
            }
            RoomResult(room.id)
        }
    },
    // An active employee's chat account is "staff_" + the hash of the uid, signed in with a short-lived JWT.
    "matrixLogin" to { call ->
        val localpart = "staff_" + matrixHash(call.employee().uid)
        MatrixLoginGrant(MatrixHomeserver.baseUrl, localpart, MatrixHomeserver.mintLoginToken(localpart))
    },
)
