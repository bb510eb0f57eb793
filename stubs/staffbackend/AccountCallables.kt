// Stand-in for the staff backend: sign-in names, own account changes and device registration.
package staffbackend

import ca.brinevan.staff.AvatarRequest
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import java.security.SecureRandom

/** Accounts made from a bare username sign in under this email domain. */
internal const val USERNAME_EMAIL_DOMAIN = "users.staff-backend.example"

/** The device tokens registered per uid (push alerts). */
val deviceTokens = mutableMapOf<String, MutableSet<String>>()

@Serializable
internal data class DeletionRecord(val uid: String, val reference: String, val status: String = "pending")

private fun randomHex(bytes: Int) =
    ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

internal fun accountCallables(): Map<String, (Call) -> Any?> = mapOf(
    "signInEmail" to { call ->
        val name = call.string("username").trim().lowercase()
        val email = StaffBackendServer.employeeWhere { it.username.lowercase() == name }?.email
        mapOf("email" to (email ?: "$name@$USERNAME_EMAIL_DOMAIN"))
    },
    "changePassword" to { call ->
        val uid = call.employee().uid
        val password = call.string("newPassword")
        validPassword(password)
        AuthAccounts.setPassword(uid, password)
        mapOf("passwordChanged" to true, "signInAfterMs" to System.currentTimeMillis(), "signInDelayMs" to 0)
    },
    "updateMyAvatar" to { call ->
        val doc = call.employee()
        StaffBackendServer.saveEmployee(doc.copy(avatarBase64 = call.decode(AvatarRequest.serializer()).avatarBase64))
        null
    },
    "requestAccountDeletion" to { call ->
        val uid = call.employee().uid
        val requestId = call.string("requestId").ifBlank { fail(Code.INVALID_ARGUMENT, "Missing request id") }
        val reference = "DEL-" + requestId.filter(Char::isLetterOrDigit).take(8).uppercase()
        runBlocking {
            StaffBackendServer.db.collection("deletionRequests").document(requestId)
                .set(DeletionRecord.serializer(), DeletionRecord(uid, reference))
        }
        mapOf("reference" to reference)
    },
    "registerDevice" to { call ->
        val uid = call.employee().uid
        synchronized(deviceTokens) { deviceTokens.getOrPut(uid) { mutableSetOf() } += call.string("token") }
        mapOf("matrixPushKey" to randomHex(32), "gatewayUrl" to "https://staff-backend.example/_matrix/push/v1/notify")
    },
    "unregisterDevice" to { call ->
        val uid = call.caller()
        synchronized(deviceTokens) { deviceTokens[uid]?.remove(call.string("token")) }
        null
    },
)
