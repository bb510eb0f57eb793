// Stand-in for Cloud Functions for Firebase callables: each call runs in-process, on a background
// thread, in staffbackend.StaffBackendServer, with the signed-in user as caller.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import staffbackend.StaffBackendServer
import java.net.URL
import kotlin.concurrent.thread

class FirebaseFunctionsException(message: String, val code: Code, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * Fewer codes than the real enum, which also has OK, CANCELLED, UNKNOWN and others.
     */
    enum class Code {
        INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, INTERNAL, UNAVAILABLE, UNAUTHENTICATED,
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> {
        val source = TaskCompletionSource<HttpsCallableResult>()
        val caller = FirebaseAuth.getInstance().currentUser?.uid
        thread(isDaemon = true, name = "callable-$name") {
            try {
                source.setResult(HttpsCallableResult(StaffBackendServer.call(name, data, caller)))
            } catch (e: FirebaseFunctionsException) {
                source.setException(e)
            } catch (e: Throwable) {
                source.setException(FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, e))
            }
        }
        return source.task
    }
}

/**
 * The region is unused here, where the real client uses it to build each callable's URL.
 */
class FirebaseFunctions private constructor(region: String) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    /** The callable's name is the URL's last path segment. */
    fun getHttpsCallableFromUrl(url: URL) = HttpsCallableReference(url.path.trimEnd('/').substringAfterLast('/'))

    companion object {
        @JvmStatic
        fun getInstance(region: String) = FirebaseFunctions(region)
    }
}
