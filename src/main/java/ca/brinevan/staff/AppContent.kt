/*
 * Chooses what a signed-in or signed-out staff user sees: the login screen, an error, a loading
 * view or the workspace, based on the auth user, the password-change session and a live employee
 * profile stream from one remembered StaffRepository. A uid is resolved first, and everything
 * below is keyed by it so switching accounts drops cached state. Within a uid, the profile stream
 * is re-created when the profile generation or retry count changes. Three effects run beside it: a
 * delayed retry flag, a cache of the last employee doc and a sync of revoked access into the
 * repository. The remaining members are small text slots for labels and titles.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AppContent {
    // The session gate: picks login, error, loading or the workspace from the
    // repository's auth, password-change and profile state.
    internal val sessionGate: @Composable () -> Unit = {
                val repo = remember { StaffRepository() }
                val scope = rememberCoroutineScope()
                val auth = watch(remember { repo.authUsers }, repo.currentAuthUser)
                val passwordSession by repo.passwordSessionUi.collectAsState()
                val passwordChanging = passwordSession.changing
                // While a password change is running, Auth may briefly emit null; the
                // password-change uid keeps the current account in place meanwhile.
                val uid = auth.data?.uid
                    ?: repo.currentUid
                    ?: repo.passwordChangeUid.takeIf { passwordChanging }
                val sessionError by NotificationSession.error.collectAsState()
                val sessionGeneration = passwordSession.profileGeneration
                // Key all downstream state by uid so a different account starts fresh.
                key(uid) {
                    // Keyed by uid only, so a new stream from a generation or retry change still
                    // sees the last doc; it is handed to watch with each new stream and is cleared
                    // only when the account changes.
                    var cachedEmployee by remember(uid) { mutableStateOf<EmployeeDoc?>(null) }
                    // Both Retry buttons increment this. Going from 0 to 1 changes the key and
                    // remember inputs below, so myProfile is called again, showRetry resets to
                    // false and the 10-second timer starts over.
                    var retryCount by remember(uid) { mutableStateOf(0) }
                    // Re-subscribe to the employee doc when the uid, the profile generation
                    // or the retry count changes.
                    val employeeState = uid?.let { signedInUid ->
                        key(sessionGeneration, retryCount) {
                            // Keyed on all three values so myProfile runs once per combination,
                            // not on every recomposition.
                            val stream = remember(signedInUid, sessionGeneration, retryCount) {
                                repo.myProfile(signedInUid)
                            }
                            watch(stream, cachedEmployee)
                        }
                    }
                    // Keyed like the stream, so each re-subscription starts with the slow-load
                    // message hidden.
                    var showRetry by remember(uid, sessionGeneration, retryCount) { mutableStateOf(false) }
                    // Offer a manual retry when the employee doc is still loading after a while.
                    LaunchedEffect(uid, sessionGeneration, retryCount, employeeState?.loading) {
                        // Loading is an effect key, so if the doc arrives after 4 seconds the
                        // effect restarts, the pending delay is cancelled and showRetry stays
                        // false.
                        if (uid != null && employeeState?.loading == true) {
                            delay(10_000)
                            showRetry = true
                        }
                    }

                    // Remember the last employee doc that arrived.
                    SideEffect {
                        // Only non-null data overwrites the cache, so a later error or loading
                        // emission does not clear it.
                        if (employeeState?.data != null) {
                            cachedEmployee = employeeState.data
                        }
                    }

                    // Keep the repository's access state in step with the profile stream.
                    LaunchedEffect(uid, sessionGeneration, employeeState?.accessRevoked, passwordChanging) {
                        // Skipped during a password change; passwordChanging is a key, so the sync
                        // runs once the change ends.
                        if (uid != null && employeeState != null && !passwordChanging) {
                            repo.syncAccessState(uid, employeeState.accessRevoked)
                        }
                    }

                    // The first matching branch wins. Revoked access is checked before error and
                    // loading, so a revoked account never gets a retry that would resubscribe.
                    if (uid == null) {
                        LoginScreen(repo)
                    } else if (employeeState != null &&
                        employeeState.accessRevoked &&
                        !passwordChanging
                    ) {
                        // Revoked access cannot be retried; the only action is signing out.
                        val message = sessionError
                            ?: "Your account access changed. Please sign in again."
                        ErrorState(
                            "Session ended",
                            message,
                            onRetry = {
                                scope.launch {
                                    // The sign-out coroutine runs in the composition scope.
                                    try {
                                        repo.signOutRevoked(uid)
                                    } catch (e: Exception) {
                                        // Rethrown so scope cancellation ends the coroutine
                                        // instead of being reported as a failed sign-out.
                                        if (e is CancellationException) throw e
                                        // sessionError collects this flow, so the message replaces
                                        // the one on this same screen.
                                        NotificationSession.error.value =
                                            "Could not finish signing out on this phone. Try again."
                                    }
                                }
                            },
                        )
                    } else if (employeeState?.error != null && employeeState.data == null) {
                        // First load failed: show it instead of spinning forever.
                        ErrorState(
                            "Waiting for a connection",
                            "We couldn't load your account. We'll retry automatically; you can also retry now.",
                            onRetry = { retryCount++ },
                            retryLabel = "Retry",
                        )
                    } else if (employeeState != null &&
                        employeeState.loading &&
                        employeeState.data == null &&
                        showRetry
                    ) {
                        // Still loading past the retry delay: say so and let the user retry.
                        ErrorState(
                            "Still connecting",
                            "Your account is taking longer to load. Check your connection. We are still listening for updates.",
                            onRetry = { retryCount++ },
                            retryLabel = "Retry",
                        )
                    } else if (employeeState != null && employeeState.loading && employeeState.data == null) {
                        // Shown until the loading effect sets showRetry after 10 seconds.
                        LoadingView("Loading your workspace…")
                    } else if (employeeState?.data?.active == true) {
                        // The active workspace is shown whenever data is present, even if the
                        // stream also reports an error.
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                            // An error alongside data means the stream dropped after a successful
                            // load; the last doc stays on screen with a banner above it.
                            if (employeeState.error != null) {
                                Text("Connection interrupted. Reconnecting automatically…", color = Palette.secondary, modifier = Modifier.fillMaxWidth().padding(12.dp))
                            }
                            // A fixed key gives the workspace its own group, so the banner
                            // appearing or disappearing above it does not shift its place in the
                            // column.
                            key("workspace") {
                                // weight(1f) gives the workspace the height left below the
                                // optional banner.
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    Workspace(repo, employeeState.data)
                                }
                            }
                        }
                    } else {
                        // Reached when data has arrived but active is not true. This branch signs
                        // out with signOut, not signOutRevoked.
                        ErrorState(
                            "Access unavailable",
                            sessionError
                                ?: "Ask your manager to activate your staff account.",
                            onRetry = { scope.launch { repo.signOut() } },
                        )
                    }
                }
            }
    /**
     * Back labels take a RowScope receiver, so they fit row-based slots such as button content.
     */
    internal val embeddedToolBackLabel: @Composable (RowScope.() -> Unit) = {
                    Text("‹ Back")
                }
    /**
     * Plain title slot with no receiver.
     */
    internal val toolsTitle: @Composable () -> Unit = {
                    Text("Tools", fontWeight = FontWeight.Bold)
                }
    /**
     * Tab label for the account section, also a RowScope slot.
     */
    internal val myAccountTabLabel: @Composable (RowScope.() -> Unit) = {
                        Text("My account")
                    }
    /**
     * Title for the account section, in SemiBold where the Tools title is Bold.
     */
    internal val myAccountTitle: @Composable () -> Unit = {
                        Text("My account", fontWeight = FontWeight.SemiBold)
                    }
    /**
     * Same text as embeddedToolBackLabel, kept as a separate slot.
     */
    internal val myAccountBackLabel: @Composable (RowScope.() -> Unit) = {
                        Text("‹ Back")
                    }
}
