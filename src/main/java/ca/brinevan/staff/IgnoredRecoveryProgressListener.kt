/*
 * Satisfies the recovery-progress listener interface while discarding every progress update it
 * receives.
 */
package ca.brinevan.staff

import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.EnableRecoveryProgressListener

class IgnoredRecoveryProgressListener internal constructor() : EnableRecoveryProgressListener {
    override fun onUpdate(status: EnableRecoveryProgress) = Unit
}
