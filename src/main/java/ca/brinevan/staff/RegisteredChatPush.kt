/*
 * Pairs a client with a config; matches compares the client by identity and the config by equals.
 */
package ca.brinevan.staff

data class RegisteredChatPush<C, K>(
    val client: C,
    val config: K
) {
    fun matches(currentClient: C, currentConfig: K): Boolean =
        client === currentClient && config == currentConfig
}
