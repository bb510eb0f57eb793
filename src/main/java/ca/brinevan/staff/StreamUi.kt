/*
 * Holds streamed data with loading, error and access-revoked flags; loading starts true.
 */
package ca.brinevan.staff

data class StreamUi<T>(
    val data: T,
    val loading: Boolean = true,
    val error: String? = null,
    val accessRevoked: Boolean = false,
)
