package ca.brinevan.staff

import dev.gitlive.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps snapshots where the document exists or the result came from the server.
 */
class MyProfileFilterCollector(
    private val collector: FlowCollector<DocumentSnapshot>
) : FlowCollector<DocumentSnapshot> {
    override suspend fun emit(value: DocumentSnapshot) {
        // A missing document is only passed on once the server, not the cache, reports it.
        if (value.exists || !value.metadata.isFromCache) collector.emit(value)
    }
}
