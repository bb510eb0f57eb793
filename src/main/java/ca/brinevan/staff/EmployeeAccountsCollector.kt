/*
 * Decodes each query snapshot into a list of employee documents, sorts it by name and passes it
 * downstream. A document that fails to decode is left out rather than ending the flow, so one bad
 * record shrinks the list without breaking it.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.QuerySnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

internal class EmployeeAccountsCollector(
    private val downstream: FlowCollector<List<EmployeeDoc>>,
    private val repository: StaffRepository,
) : FlowCollector<QuerySnapshot> {
    override suspend fun emit(value: QuerySnapshot) {
        val docs =
            value.documents.mapNotNull { doc ->
                runCatching {
                        // With NONE, server timestamps that are still pending read as null.
                        val encoded = doc.encodedData(ServerTimestampBehavior.NONE)
                        decode<EmployeeDoc>(
                            encoded,
                            DecodeSettingsImpl.Builder().buildDecodeSettings(),
                        )
                    }
                    .getOrNull()
            }
        // Sorted case-insensitively by display name on every snapshot.
        downstream.emit(docs.sortedWith(EmployeeNameOrder()))
    }
}
