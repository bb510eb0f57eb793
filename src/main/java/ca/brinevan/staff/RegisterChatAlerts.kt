/*
 * Registers a chat pusher through the three-argument overload. The check it passes stays true only
 * while the session keeps this client and the same Firebase user stays signed in.
 */
package ca.brinevan.staff

import com.google.firebase.auth.FirebaseAuth
import org.matrix.rustcomponents.sdk.Client

suspend fun registerChatAlerts(
    session: AndroidMatrixSession,
    client: Client,
    user: EmployeeDoc,
    config: MatrixPushConfig,
): Boolean {
    fun registrationIsCurrent(): Boolean =
        session.client === client &&
            FirebaseAuth.getInstance().currentUser?.uid == user.uid

    return registerChatAlerts(
        ::registrationIsCurrent,
        { registerPusher(client, config) },
        ::waitFor,
    )
}
