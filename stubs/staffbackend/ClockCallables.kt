// Stand-in for the staff backend: clock punches checked against the stores' positions, their status,
// and missed-punch correction requests.
package staffbackend

import ca.brinevan.staff.AttendanceDoc
import ca.brinevan.staff.AttendanceStateDoc
import ca.brinevan.staff.CorrectionRequestDoc
import ca.brinevan.staff.CorrectionSubmitRequest
import ca.brinevan.staff.PendingPunchRequest
import ca.brinevan.staff.PendingPunchResult
import ca.brinevan.staff.PunchRequest
import ca.brinevan.staff.PunchResult
import ca.brinevan.staff.StoreDoc
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlinx.coroutines.runBlocking
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in metres. */
private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    return 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

private fun stores() = runBlocking {
    StaffBackendServer.db.collection("stores").get().documents.map { it.data(StoreDoc.serializer()) }
}

private fun StoreDoc.distanceTo(latitude: Double, longitude: Double): Double? =
    if (this.latitude == null || this.longitude == null) null
    else distanceMeters(this.latitude, this.longitude, latitude, longitude)

internal fun clockCallables(): Map<String, (Call) -> Any?> = mapOf(
    "clockPunch" to { call ->
        val request = call.decode(PunchRequest.serializer())
        val uid = call.employee().takeIf { request.storeId in it.storeIds }?.uid
            ?: fail(Code.PERMISSION_DENIED, "You are not assigned to this store.")
        if (request.requestId.isBlank() || request.type !in listOf("in", "out")) fail(Code.INVALID_ARGUMENT, "Invalid request")
        synchronized(StaffBackendServer) {
            runBlocking {
                val db = StaffBackendServer.db
                val earlier = db.collection("attendance").document(request.requestId).get()
                if (earlier.exists) {
                    return@runBlocking PunchResult(earlier.id, true, earlier.data(AttendanceDoc.serializer()).type)
                }
                val stateRef = db.collection("attendanceState").document(uid)
                val state = stateRef.get().takeIf { it.exists }?.data(AttendanceStateDoc.serializer()) ?: AttendanceStateDoc(uid)
                if (request.type == "in" && state.status == "in" && request.replaceOpenEventId != state.lastEventId) {
                    fail(Code.FAILED_PRECONDITION, "Your previous clock-out is missing.")
                }
                if (request.type == "out" && state.status != "in") fail(Code.FAILED_PRECONDITION, "You are not clocked in.")
                val (latitude, longitude) = request.position
                val all = stores()
                val store = all.first { it.id == request.storeId }
                val distance = store.distanceTo(latitude, longitude) ?: fail(Code.FAILED_PRECONDITION, "${store.name} has no location set.")
                // Clocking at another store is allowed when the phone is within that store's radius.
                val clockedAt = store.takeIf { distance <= it.radiusMeters }
                    ?: all.filter { (it.distanceTo(latitude, longitude) ?: Double.MAX_VALUE) <= it.radiusMeters }
                        .minByOrNull { it.distanceTo(latitude, longitude)!! }
                    ?: fail(Code.OUT_OF_RANGE, "You are ${distance.roundToInt()} m from ${store.name}. Move closer, then retry.")
                db.collection("attendance").document(request.requestId).set(
                    AttendanceDoc.serializer(),
                    AttendanceDoc(uid, store.id, clockedAt.id, request.type, distance.roundToInt()),
                )
                stateRef.set(
                    AttendanceStateDoc.serializer(),
                    state.copy(employeeId = uid, storeId = store.id, status = request.type, lastEventId = request.requestId),
                )
                PunchResult(request.requestId, false, request.type)
            }
        }
    },
    "pendingPunchStatus" to { call ->
        val uid = call.employee().uid
        val requestId = call.decode(PendingPunchRequest.serializer()).requestId.ifBlank { fail(Code.INVALID_ARGUMENT, "Invalid request") }
        val event = runBlocking { StaffBackendServer.db.collection("attendance").document(requestId).get() }
            .takeIf { it.exists }?.data(AttendanceDoc.serializer())?.takeIf { it.employeeId == uid }
        PendingPunchResult(event != null, event?.type.orEmpty())
    },
    "requestCorrection" to { call ->
        val employee = call.employee()
        val request = call.decode(CorrectionSubmitRequest.serializer())
        val store = stores().firstOrNull { it.id == request.storeId }
        val claimed = runCatching {
            LocalDateTime.parse(request.claimedLocalTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        }.getOrNull()
        val valid = store != null && store.id in employee.storeIds && request.requestId.isNotBlank() &&
            request.type in listOf("in", "out") && request.reason.isNotBlank() &&
            claimed != null && !claimed.isAfter(LocalDateTime.now(ZoneId.of(store.timezone)))
        if (valid) synchronized(StaffBackendServer) {
            runBlocking {
                val doc = StaffBackendServer.db.collection("correctionRequests").document(request.requestId)
                // A repeated request id keeps the first request.
                if (!doc.get().exists) doc.set(
                    CorrectionRequestDoc.serializer(),
                    CorrectionRequestDoc(employee.uid, request.storeId, request.type, request.claimedLocalTime, request.reason),
                )
            }
        }
        mapOf("recorded" to valid)
    },
)
