// Stand-in for the staff backend: saving work links and store locations (managers and admins only).
package staffbackend

import ca.brinevan.staff.StoreDoc
import ca.brinevan.staff.StoreRequest
import ca.brinevan.staff.ToolDoc
import ca.brinevan.staff.ToolLinkRequest
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlinx.coroutines.runBlocking
import java.util.UUID

private const val STALE = "Someone else changed this meanwhile. Close it, reopen it and try again."

internal fun toolCallables(): Map<String, (Call) -> Any?> = mapOf(
    "saveTool" to { call ->
        call.manager()
        val request = call.decode(ToolLinkRequest.serializer())
        if (request.id.isBlank() || request.title.isBlank()) fail(Code.INVALID_ARGUMENT, "A link needs a title.")
        if (!request.url.startsWith("https://")) fail(Code.INVALID_ARGUMENT, "Links must start with https://")
        if (request.roles.isEmpty() || !listOf("staff", "manager", "admin").containsAll(request.roles)) {
            fail(Code.INVALID_ARGUMENT, "Choose at least one role.")
        }
        val document = StaffBackendServer.db.collection("tools").document(request.id)
        runBlocking {
            val existing = document.get().takeIf { it.exists }?.data(ToolDoc.serializer()) ?: ToolDoc()
            if (existing.version != request.version) fail(Code.ABORTED, STALE)
            document.set(ToolDoc.serializer(), existing.copy(
                title = request.title, subtitle = request.subtitle, url = request.url, order = request.order,
                active = request.active, roles = request.roles.distinct(), storeIds = request.storeIds.distinct(),
                version = existing.version + 1,
            ))
        }
        null
    },
    "saveStore" to { call ->
        val manager = call.manager()
        val (store, isNew) = call.decode(StoreRequest.serializer())
        val id = if (isNew) store.id.ifBlank { UUID.randomUUID().toString() } else store.id
        if (!isNew && !manager.managesStore(id)) fail(Code.PERMISSION_DENIED, "Only managers of this store can change it.")
        if (store.name.isBlank() || store.latitude == null || store.longitude == null || store.radiusMeters !in 25.0..500.0) {
            fail(Code.INVALID_ARGUMENT, "Check the store's name, location and radius.")
        }
        val document = StaffBackendServer.db.collection("stores").document(id)
        runBlocking {
            val existing = document.get().takeIf { it.exists }?.data(StoreDoc.serializer())
            if (isNew && existing != null) fail(Code.ALREADY_EXISTS, "This location already exists.")
            if (!isNew && existing == null) fail(Code.NOT_FOUND, "This location no longer exists.")
            if (existing != null && existing.version != store.version) fail(Code.ABORTED, STALE)
            document.set(StoreDoc.serializer(), store.copy(id = id, version = store.version + 1))
        }
        mapOf("storeId" to id)
    },
)
