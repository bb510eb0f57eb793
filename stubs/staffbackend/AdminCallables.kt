// Stand-in for the staff backend: employee administration (accounts, access, disabling, password
// resets) and the review of missed clock (correction) requests.
package staffbackend

import ca.brinevan.staff.AttendanceDoc
import ca.brinevan.staff.CorrectionRequestDoc
import ca.brinevan.staff.CreateEmployeeRequest
import ca.brinevan.staff.EmployeeAccessRequest
import ca.brinevan.staff.EmployeeCreateResult
import ca.brinevan.staff.EmployeeDoc
import ca.brinevan.staff.StoreDoc
import ca.brinevan.staff.validEmployeeInitialPassword
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import dev.gitlive.firebase.firestore.Timestamp
import kotlinx.coroutines.runBlocking
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val roles = listOf("staff", "manager", "admin")

/** A manager acts only on the stores they manage and never grants or touches admin access. */
private fun EmployeeDoc.mayAssign(role: String, storeIds: List<String>) {
    if (role !in roles) fail(Code.INVALID_ARGUMENT, "Choose a role.")
    if (this.role != "admin" && (role == "admin" || storeIds.any { !managesStore(it) }))
        fail(Code.PERMISSION_DENIED, "You can only manage employees of your locations.")
}

internal fun validPassword(password: String) {
    if (!validEmployeeInitialPassword(password)) fail(Code.INVALID_ARGUMENT, "Choose a password of 8 to 128 characters.")
}

/** The employee the caller may administer: not the caller, and within the caller's reach. */
private fun Call.target(): EmployeeDoc {
    val caller = manager()
    val target = StaffBackendServer.employee(string("uid")) ?: fail(Code.NOT_FOUND, "Employee not found.")
    if (target.uid == caller.uid) fail(Code.FAILED_PRECONDITION, "You cannot change your own account here.")
    caller.mayAssign(target.role, target.storeIds + target.managedStoreIds)
    return target
}

private fun setActive(call: Call, active: Boolean): Any? {
    val target = call.target()
    // The auth account first: the document write then ends the disabled user's listeners.
    AuthAccounts.setDisabled(target.uid, !active)
    StaffBackendServer.saveEmployee(target.copy(active = active))
    return null
}

internal fun adminCallables(): Map<String, (Call) -> Any?> = mapOf(
    "createEmployee" to { call ->
        val caller = call.manager()
        val request = call.decode(CreateEmployeeRequest.serializer())
        caller.mayAssign(request.role, request.storeIds + request.managedStoreIds)
        if (request.displayName.isBlank()) fail(Code.INVALID_ARGUMENT, "Enter the employee's full name.")
        validPassword(request.initialPassword)
        // A value with "@" is the email; otherwise it is the username, signing in under the username domain.
        val name = request.username?.trim().orEmpty().ifBlank { request.email.trim() }.lowercase()
        if (name.isBlank()) fail(Code.INVALID_ARGUMENT, "Enter a username or email.")
        val username = if ("@" in name) "" else name
        val email = if ("@" in name) name else "$name@$USERNAME_EMAIL_DOMAIN"
        if (username.isNotEmpty() && StaffBackendServer.employeeWhere { it.username.lowercase() == username } != null)
            fail(Code.ALREADY_EXISTS, "That username is taken.")
        val uid = try {
            AuthAccounts.create(email, request.initialPassword)
        } catch (e: FirebaseAuthException) {
            fail(Code.ALREADY_EXISTS, e.message.orEmpty())
        }
        val managed = if (request.role == "manager") request.managedStoreIds else emptyList()
        StaffBackendServer.saveEmployee(
            EmployeeDoc(uid, request.displayName.trim(), "", email, username, request.role, request.storeIds, managed, true)
        )
        val signInName = username.ifEmpty { email }
        EmployeeCreateResult(
            uid, email,
            "Give ${request.displayName.trim()} the sign-in name $signInName and the initial password you chose. " +
                "They can change the password under My account.",
            username,
        )
    },
    "updateEmployeeAccess" to { call ->
        val target = call.target()
        val request = call.decode(EmployeeAccessRequest.serializer())
        call.manager().mayAssign(request.role, request.storeIds + request.managedStoreIds)
        val managed = if (request.role == "manager") request.managedStoreIds else emptyList()
        StaffBackendServer.saveEmployee(target.copy(role = request.role, storeIds = request.storeIds, managedStoreIds = managed))
        null
    },
    "deactivateEmployee" to { call -> setActive(call, false) },
    "reactivateEmployee" to { call -> setActive(call, true) },
    "resetEmployeePassword" to { call ->
        val target = call.target()
        val password = call.string("newPassword")
        validPassword(password)
        AuthAccounts.setPassword(target.uid, password)
        mapOf("initialPassword" to "")
    },
    "reviewCorrection" to { call ->
        val reviewer = call.employee()
        val decision = call.string("decision")
        if (decision !in listOf("approved", "rejected")) fail(Code.INVALID_ARGUMENT, "Choose approve or reject.")
        val db = StaffBackendServer.db
        val ref = db.collection("correctionRequests").document(call.string("id"))
        runBlocking {
            val snapshot = ref.get()
            if (!snapshot.exists) fail(Code.NOT_FOUND, "Request not found.")
            val request = snapshot.data(CorrectionRequestDoc.serializer())
            if (!reviewer.managesStore(request.storeId)) fail(Code.PERMISSION_DENIED, "Only managers of this location can review it.")
            if (request.status != "pending") fail(Code.FAILED_PRECONDITION, "This request was already reviewed.")
            if (decision == "approved") {
                // The claimed time is the store's local time, "yyyy-MM-dd HH:mm".
                val store = db.collection("stores").document(request.storeId).get()
                    .takeIf { it.exists }?.data(StoreDoc.serializer()) ?: fail(Code.NOT_FOUND, "Location not found.")
                val at = try {
                    LocalDateTime.parse(request.claimedLocalTime, DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm"))
                        .atZone(ZoneId.of(store.timezone)).toInstant().toEpochMilli()
                } catch (e: Exception) {
                    fail(Code.INVALID_ARGUMENT, "The claimed time cannot be read.")
                }
                db.collection("attendance").document("correction-${ref.id}").set(
                    AttendanceDoc.serializer(),
                    AttendanceDoc(request.employeeId, request.storeId, request.storeId, request.type, 0, Timestamp.fromMilliseconds(at.toDouble())),
                )
            }
            ref.update("status" to decision, "reviewedBy" to reviewer.uid, "reviewReason" to call.string("reason"))
        }
        null
    },
)
