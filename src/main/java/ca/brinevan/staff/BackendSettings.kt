/*
 * Process-wide singleton holding a mutable backend base URL that any caller can reassign.
 */
package ca.brinevan.staff

object BackendSettings {
    var baseUrl: String = ""
}
