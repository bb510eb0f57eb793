// Stand-in for the staff backend: saving and deleting shifts, with times computed in the store's time zone.
package staffbackend

import ca.brinevan.staff.ShiftDeleteRequest
import ca.brinevan.staff.ShiftDoc
import ca.brinevan.staff.ShiftRequest
import ca.brinevan.staff.ShiftResult
import ca.brinevan.staff.StoreDoc
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

private fun shift(id: String): ShiftDoc? = runBlocking {
    StaffBackendServer.db.collection("shifts").document(id).get().takeIf { it.exists }?.data(ShiftDoc.serializer())
}

/** Refuses a caller who does not manage [storeId], and an edit whose version moved on since it was read. */
private fun Call.checkShiftChange(storeId: String, current: ShiftDoc?, expectedVersion: Int) {
    if (!employee().managesStore(storeId)) fail(Code.PERMISSION_DENIED, "Only a manager of this store can change its shifts.")
    if (expectedVersion != (current?.version ?: 0)) {
        fail(Code.FAILED_PRECONDITION, "This shift was changed by someone else. Close it and open it again.")
    }
}

internal fun shiftCallables(): Map<String, (Call) -> Any?> = mapOf(
    "saveShift" to { call ->
        val request = call.decode(ShiftRequest.serializer())
        val id = request.shiftId.ifBlank { UUID.randomUUID().toString() }
        val current = shift(id)
        current?.let { call.checkShiftChange(it.storeId, it, request.expectedVersion) }
        call.checkShiftChange(request.storeId, current, request.expectedVersion)
        val store = runBlocking { StaffBackendServer.db.collection("stores").document(request.storeId).get() }
            .takeIf { it.exists }?.data(StoreDoc.serializer()) ?: fail(Code.NOT_FOUND, "Store not found.")
        if (StaffBackendServer.employee(request.employeeId)?.active != true) fail(Code.INVALID_ARGUMENT, "Choose an active employee.")
        val (date, start, end) = try {
            Triple(LocalDate.parse(request.localDate), LocalTime.parse(request.start), LocalTime.parse(request.end))
        } catch (e: Exception) {
            fail(Code.INVALID_ARGUMENT, "Enter the date as YYYY-MM-DD and times as HH:mm.")
        }
        // An end at or before the start is on the next day.
        val endDate = if (request.overnight || !end.isAfter(start)) date.plusDays(1) else date
        val zone = ZoneId.of(store.timezone)
        runBlocking {
            StaffBackendServer.db.collection("shifts").document(id).set(
                ShiftDoc.serializer(),
                ShiftDoc(
                    employeeId = request.employeeId,
                    storeId = request.storeId,
                    localDate = request.localDate,
                    start = request.start,
                    end = request.end,
                    notes = request.notes,
                    endDate = endDate.toString(),
                    timezone = store.timezone,
                    startAtMs = date.atTime(start).atZone(zone).toInstant().toEpochMilli(),
                    endAtMs = endDate.atTime(end).atZone(zone).toInstant().toEpochMilli(),
                    version = (current?.version ?: 0) + 1,
                ),
            )
        }
        ShiftResult(id)
    },
    "deleteShift" to { call ->
        val request = call.decode(ShiftDeleteRequest.serializer())
        val current = shift(request.shiftId) ?: fail(Code.NOT_FOUND, "This shift was already removed.")
        call.checkShiftChange(current.storeId, current, request.expectedVersion)
        runBlocking { StaffBackendServer.db.collection("shifts").document(request.shiftId).delete() }
        null
    },
)
