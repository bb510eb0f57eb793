/*
 * Holds a token-lookup callback and a provider id process-wide; both stay null until assigned.
 */
package ca.brinevan.staff

object MatrixCurrentSession {
    var currentAccessToken: ((String) -> String?)? = null

    var providerId: String? = null
}
