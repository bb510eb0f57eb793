/*
 * Runs a named staff backend call through Firebase callable functions, taking the payload as a
 * JSON string and returning the result as a JSON string. invokeStaffBackend turns the payload into
 * plain maps and lists with jsonValue, gets the callable from androidStaffCallable, and turns the
 * Task listeners into a suspending result.
 */
package ca.brinevan.staff

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableReference
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * Builds a Firebase callable for the configured backend.
 * A blank setting uses the regional callable; otherwise the HTTPS base URL is used with a `/call/<name>` path.
 */
fun androidStaffCallable(name: String): HttpsCallableReference {
    val functions = FirebaseFunctions.getInstance("northamerica-northeast1")
    val baseUrl = BackendSettings.baseUrl
    // A blank base URL uses the named callable in the fixed region.
    if (baseUrl.isBlank()) return functions.getHttpsCallable(name)

    val uri = URI(baseUrl)
    // require throws IllegalArgumentException unless the URL is https with a host and has no user
    // info, query or fragment. Trailing slashes are trimmed before /call/name is appended, so no
    // double slash appears.
    require(
        uri.scheme == "https" &&
            uri.host != null &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
    )
    return functions.getHttpsCallableFromUrl(URI("${baseUrl.trimEnd('/')}/call/$name").toURL())
}

/** Converts org.json values into plain maps, lists and primitives. */
private fun Any?.jsonValue(): Any? = when (this) {
    // The NULL sentinel becomes a real null before it is sent.
    JSONObject.NULL -> null
    is JSONObject -> keys().asSequence().associateWith { get(it).jsonValue() }
    is JSONArray -> (0 until length()).map { get(it).jsonValue() }
    else -> this
}

suspend fun invokeStaffBackend(name: String, payload: String): String =
    suspendCancellableCoroutine { continuation ->
        try {
            val task = androidStaffCallable(name).call(JSONObject(payload).jsonValue())
            task.addOnSuccessListener { result ->
                if (continuation.isActive) {
                    continuation.resumeWith(runCatching { JSONObject.wrap(result.data).toString() })
                }
            }.addOnFailureListener { error ->
                if (continuation.isActive) {
                    // Failures that are not FirebaseFunctionsException are reported as
                    // UNAVAILABLE.
                    val code = (error as? FirebaseFunctionsException)?.code?.name ?: "UNAVAILABLE"
                    continuation.resumeWithException(
                        StaffBackendException(code, error.message ?: "Server unavailable")
                    )
                }
            }
        } catch (error: Exception) {
            // Errors thrown before the listeners attach, such as malformed payload JSON or a
            // rejected base URL, resume the coroutine with that exception.
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }
