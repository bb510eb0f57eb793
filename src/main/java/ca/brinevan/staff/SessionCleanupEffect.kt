package ca.brinevan.staff

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect cleanup that clears the current Matrix session if it still belongs to this provider. */
internal class SessionCleanupEffect(
    private val providerId: String?
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing only on a matching provider keeps a session installed by another provider
        // afterwards.
        if (MatrixCurrentSession.providerId == providerId) {
            MatrixCurrentSession.currentAccessToken = null
            MatrixCurrentSession.providerId = null
        }
    }
}
