/*
 * Runs the company-chat login for the signed-in employee and picks one of three views from its
 * outcome. A login effect asks the repository for a Matrix grant and stores a copy under the
 * user's uid. On failure it falls back to a stored grant, signs the user out, shows an error with
 * a Retry button, or retries by itself after five seconds. Bumping the attempt counter restarts
 * the login and the slow-start timer together. Once a grant exists, NativeMatrixChat receives it
 * with a callback that fetches a fresh grant and rejects one for a different server or account.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

@Composable
fun MatrixChatScreen(
    repo: StaffRepository,
    user: EmployeeDoc,
    people: List<EmployeeDoc>,
    targetRoomId: String = "",
    active: Boolean = true,
    onConversationChanged: (Boolean) -> Unit = {},
    onUnreadChanged: (Int) -> Unit = {},
    targetRequestId: Long = 0L,
    onTargetConsumed: (Long) -> Unit = {},
) {
    // Incrementing attempt, from the Retry button or the automatic retry, restarts the login
    // effect; every state here is reset when user.uid changes.
    var attempt by remember(user.uid) { mutableStateOf(0) }
    var grant by remember(user.uid) { mutableStateOf<MatrixLoginGrant?>(null) }
    var error by remember(user.uid) { mutableStateOf<String?>(null) }
    // Show a connection status only after a login has taken a few seconds.
    var slowStart by remember(user.uid, attempt) { mutableStateOf(false) }
    // Keyed on grant and error, so an arriving result restarts this effect and cancels a pending
    // three-second delay; a new attempt starts the wait over.
    LaunchedEffect(user.uid, attempt, grant, error) {
        if (grant != null || error != null) {
            slowStart = false
        } else {
            delay(3_000); slowStart = true
        }
    }
    LaunchedEffect(user.uid, attempt) {
        error = null
        grant = null
        try {
            grant = repo.matrixLogin()
            // Store the grant without its access token.
            Json.encodeToString(MatrixLoginGrant.serializer(), grant!!.copy(jwt = ""))
                .let { writeMatrixServer(user.uid, it) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // On a transient backend failure, fall back to the last stored
            // grant unless the password was changed.
            val recoverableOffline =
                cause is StaffBackendException &&
                    cause.code in setOf("UNAVAILABLE", "DEADLINE_EXCEEDED", "INTERNAL") &&
                    cause.message?.startsWith("Your password was changed.") != true
            // If nothing is stored or the stored text fails to decode, grant stays null and the
            // code below treats the failure as having no fallback.
            if (recoverableOffline) {
                grant = readMatrixServer(user.uid)?.let {
                    runCatching {
                        Json.decodeFromString(MatrixLoginGrant.serializer(), it)
                    }.getOrNull()
                }
            }
            // An unauthenticated session signs the user out, unless a
            // password change is in progress.
            if (cause is StaffBackendException && cause.code == "UNAUTHENTICATED") {
                // Both returns leave grant and error null, so the connecting view stays on screen.
                if (repo.passwordSessionUi.value.changing) return@LaunchedEffect
                repo.signOutRevoked(user.uid)
                return@LaunchedEffect
            }
            // For example, INTERNAL with a stored grant opens chat from the fallback, while a code
            // outside the transient set with nothing stored shows the error and Retry button.
            if (grant != null || !(cause is StaffBackendException &&
                    cause.code in setOf("UNAVAILABLE", "DEADLINE_EXCEEDED", "INTERNAL"))
            ) {
                if (grant == null) {
                    error = "Company chat is unavailable. Check your connection and retry."
                }
            } else {
                // Transient failures without a stored grant retry automatically.
                error = "Chat is reconnecting automatically. Check your connection."
                // Bumping attempt after the delay restarts this effect, which clears the message
                // and logs in again.
                delay(5_000); attempt++
            }
        }
    }
    if (grant != null) {
        // Compares against the grant held at call time; a mismatch throws to whichever caller in
        // NativeMatrixChat invoked it.
        val freshGrant: suspend () -> MatrixLoginGrant = {
            val fresh = authenticatedChatGrant(
                user.uid,
                { repo.currentAuthUser?.uid },
                { repo.matrixLogin() },
            )
            // The refreshed grant must belong to the same server and account.
            if (fresh.homeserverUrl != grant!!.homeserverUrl ||
                fresh.localpart != grant!!.localpart
            ) {
                throw IllegalStateException("Chat account changed. Reopen Chats.")
            }
            fresh
        }
        NativeMatrixChat(
            user, people, grant!!, targetRoomId, active, onConversationChanged,
            onUnreadChanged, freshGrant, targetRequestId, onTargetConsumed,
        )
    } else if (error != null) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text(error!!)
            Button(onClick = { attempt++ }) { Text("Retry chat", fontWeight = FontWeight.Bold) }
        }
    } else {
        // While logging in, the box stays empty until slowStart turns true.
        Box(
            Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (slowStart) {
                Text(
                    "Connecting to chat…",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
