/*
 * Computes lowercase hex SHA-256 digests and asks a Matrix homeserver's whoami endpoint whether an
 * access token has been revoked. The check returns true only for a 401 whose JSON errcode is
 * M_UNKNOWN_TOKEN. Other statuses, I/O failures, and missing, oversized or non-JSON bodies return
 * false, while a 200 naming a different user throws.
 */
package ca.brinevan.staff

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Each digest byte becomes two hex digits, so every result is 64 characters long.
 */
fun matrixHash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

fun matrixSessionRevoked(
    server: String,
    token: String,
    userId: String,
): Boolean {
    val connection = (URL("${server.trimEnd('/')}/_matrix/client/v3/account/whoami").openConnection() as
        HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Authorization", "Bearer $token")
    }
    return try {
        val status = connection.responseCode
        if (status != HttpURLConnection.HTTP_OK &&
            status != HttpURLConnection.HTTP_UNAUTHORIZED
        ) return false
        // A 401 may come with no error stream, and that case counts as not revoked.
        val stream = if (status == HttpURLConnection.HTTP_OK) connection.inputStream else connection.errorStream ?: return false
        // Reads at most one character past the limit so oversized bodies can be rejected.
        val body = stream.bufferedReader().use { reader ->
            val buffer = CharArray(16_385)
            var length = 0
            while (length < buffer.size) {
                val read = reader.read(buffer, length, buffer.size - length)
                if (read < 0) break
                length += read
            }
            // A 20,000-character body fills all 16,385 slots, so the length is over the limit and
            // the check returns false.
            if (length > 16_384) null else String(buffer, 0, length)
        } ?: return false
        val response = runCatching { JSONObject(body) }.getOrNull() ?: return false
        if (status == HttpURLConnection.HTTP_OK &&
            response.optString("user_id") != userId
        ) throw IllegalStateException("Chat session belongs to another account.")
        status == HttpURLConnection.HTTP_UNAUTHORIZED && response.optString("errcode") == "M_UNKNOWN_TOKEN"
    } catch (_: IOException) {
        false
    } finally {
        // Runs on every exit, including the exception thrown for a mismatched account.
        connection.disconnect()
    }
}
