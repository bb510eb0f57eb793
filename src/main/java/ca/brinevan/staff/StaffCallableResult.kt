package ca.brinevan.staff

import kotlinx.serialization.decodeFromString

/** The JSON response of a [StaffCallable] invocation. */
class StaffCallableResult(@PublishedApi internal val json: String) {
    /**
     * Decodes with the backendJson that encodes payloads; JSON that doesn't fit T throws.
     */
    inline fun <reified T> data(): T = backendJson.decodeFromString(json)
}
