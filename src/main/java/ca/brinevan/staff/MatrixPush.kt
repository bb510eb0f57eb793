package ca.brinevan.staff

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the Matrix push gateway configuration. Only 64-character push keys
 * and HTTPS gateway URLs are accepted.
 */
object MatrixPush {
    /**
     * Stays null until the first registration that passes the checks.
     */
    val configuration = MutableStateFlow<MatrixPushConfig?>(null)

    fun register(uid: String, pushKey: String, gatewayUrl: String) {
        // Rejected input is dropped silently, and any earlier configuration stays in place.
        if (pushKey.length != 64 || !gatewayUrl.startsWith("https://")) return
        configuration.value = MatrixPushConfig(
            uid = uid,
            pushKey = pushKey,
            gatewayUrl = gatewayUrl,
        )
    }
}
