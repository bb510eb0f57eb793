/*
 * Push settings for one uid, built by MatrixPush.register once the key length and HTTPS URL checks
 * pass.
 */
package ca.brinevan.staff

data class MatrixPushConfig(
    val uid: String,
    val pushKey: String,
    val gatewayUrl: String,
)
