package ca.brinevan.staff

import kotlinx.serialization.json.Json

/** The JSON of backend payloads and results: unknown fields are skipped, defaults are sent. */
val backendJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** A failed backend call, with the callable's error code name (e.g. "UNAVAILABLE"). */
class StaffBackendException(val code: String, message: String) : Exception(message)
