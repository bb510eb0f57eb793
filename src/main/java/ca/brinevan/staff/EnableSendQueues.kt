/*
 * Enables the Matrix client's send queues once recovery is ready, but only if the same client and
 * Firebase user are still current after that check. Any failure is ignored.
 */
package ca.brinevan.staff

import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.enableSendQueues(
        session: AndroidMatrixSession,
        user: EmployeeDoc,
    ) {
        val client = session.client ?: return
        try {
            if (!session.recoveryReady()) return
            ensureActive()
            // The recovery check suspends, so a client that has been replaced in the meantime must
            // not be enabled.
            if (session.client !== client) return
            if (FirebaseAuth.getInstance().currentUser?.uid != user.uid) return
            client.enableAllSendQueues(enable = true)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failures to enable the send queues are ignored.
        }
    }
