package ca.brinevan.staff

import kotlinx.serialization.encodeToString

/** A handle to one backend operation, created by [StaffBackend.httpsCallable]. */
class StaffCallable(@PublishedApi internal val name: String) {
    /** Invoke with an empty JSON payload. */
    suspend operator fun invoke(): StaffCallableResult =
        StaffCallableResult(invokeStaffBackend(name, "{}"))

    /** Invoke with a payload value; it is serialized to JSON for you. */
    suspend inline operator fun <reified T> invoke(value: T): StaffCallableResult =
        StaffCallableResult(invokeStaffBackend(name, backendJson.encodeToString(value)))
}
