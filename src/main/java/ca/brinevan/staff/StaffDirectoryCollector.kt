/*
 * Decodes each snapshot's documents into employee records and emits them downstream sorted by
 * display name. Documents that fail to decode are dropped silently.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

class StaffDirectoryCollector(
    private val downstream: FlowCollector<List<EmployeeDoc>>,
    private val repository: StaffRepository,
) : FlowCollector<QuerySnapshot> {

    override suspend fun emit(value: QuerySnapshot) {
        // Lowercasing makes the order ignore case. For example, "bea" sorts before "Carl", even
        // though uppercase letters compare lower.
        val mapped = value.documents.mapNotNull { doc ->
            runCatching {
                val data = doc.encodedData(ServerTimestampBehavior.NONE)
                val decodeSettings = DecodeSettingsImpl.Builder().buildDecodeSettings()
                decode(EmployeeDoc.serializer(), data, decodeSettings)
            }.getOrNull()
        }.sortedBy { it.displayName.lowercase() }

        downstream.emit(mapped)
    }
}
