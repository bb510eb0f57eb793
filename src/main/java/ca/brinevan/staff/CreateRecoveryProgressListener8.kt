package ca.brinevan.staff

import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.EnableRecoveryProgressListener

class CreateRecoveryProgressListener8 internal constructor() : EnableRecoveryProgressListener {
    /**
     * Ignores every progress update, like the other recovery listener.
     */
    override fun onUpdate(status: EnableRecoveryProgress) = Unit
}
