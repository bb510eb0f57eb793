/*
 * Decodes each profile document snapshot into an EmployeeDoc and emits it, or emits null when the
 * document does not exist.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.internal.DecodeSettingsImpl
import dev.gitlive.firebase.internal.buildDecodeSettings
import dev.gitlive.firebase.internal.decode
import kotlinx.coroutines.flow.FlowCollector

class MyProfileMapCollector(
    private val collector: FlowCollector<EmployeeDoc?>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // With NONE, server timestamps that are still pending are given as null in the encoded
        // data rather than as an estimate.
        val doc = value.takeIf { it.exists }?.let {
            decode(
                EmployeeDoc.serializer(),
                it.encodedData(ServerTimestampBehavior.NONE),
                DecodeSettingsImpl.Builder().buildDecodeSettings()
            )
        }
        collector.emit(doc)
    }
}
