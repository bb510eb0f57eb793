/*
 * Turns each Firestore query snapshot into a list of rooms and forwards it downstream. Documents
 * that fail to read or decode are dropped instead of failing the whole emission. The list puts the
 * newest message time first and breaks ties by name.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

class RoomsCollector(
    private val downstream: FlowCollector<List<Room>>,
    private val repository: StaffRepository,
) : FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        // Sorting example: rooms with lastMessageAtMs 500, 900 and 900 come out as the two 900s in
        // ascending name order, then the 500.
        val mapped = value.documents.mapNotNull { doc ->
            runCatching {
                val data = doc.encodedData(ServerTimestampBehavior.NONE)
                val decodeSettings = DecodeSettingsImpl.Builder().buildDecodeSettings()
                val decoded = decode(RoomDoc.serializer(), data, decodeSettings)
                Room(id = doc.id, doc = decoded)
            }.getOrNull()
        }.sortedWith(
            compareByDescending<Room> { it.doc.lastMessageAtMs }.thenBy { it.doc.name },
        )

        downstream.emit(mapped)
    }
}
