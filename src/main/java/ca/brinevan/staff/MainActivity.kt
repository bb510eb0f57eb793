/*
 * Hosts the Compose app and wires process-wide hooks at startup. It points the session,
 * read-notification and badge callback slots at the messaging service and badge helper, sets the
 * backend URL, creates the chat notification channel and asks for notification permission. Intents
 * that carry both a room id and a recipient id are routed to that room, both at creation and when
 * a later intent arrives. While the activity is started, an auth-state listener refreshes the push
 * token. Permission results and activity results are passed on to a pending location callback and
 * to the photo picker.
 */
package ca.brinevan.staff

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth

class MainActivity : ComponentActivity() {
    /**
     * Refreshes the messaging token on every auth-state change, but only while registered between
     * onStart and onStop.
     */
    private val authListener = FirebaseAuth.AuthStateListener {
        StaffMessagingService.refreshToken()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        // Stores this activity in a shared slot that other code reads, and overwrites it on each
        // onCreate.
        AndroidRuntime.activity = this
        NotificationSession.prepareSignOut = StaffMessagingService.Companion::prepareSignOut
        NotificationSession.refreshAfterAuthentication =
            StaffMessagingService.Companion::refreshToken
        MatrixReadNotifications.clearRead = StaffMessagingService.Companion::clearReadNotifications
        // The badge hooks are assigned only on devices where HonorChatBadge reports support;
        // otherwise this code leaves them as they were.
        if (HonorChatBadge.supported) {
            MatrixReadNotifications.badgeRevision = HonorChatBadge::revision
            MatrixReadNotifications.updateBadge = { uid, invites, total, read ->
                HonorChatBadge.fromSync(applicationContext, uid, invites, total, read)
            }
        }
        BackendSettings.baseUrl = "https://staff-backend.example"

        // Android accepts re-creating an existing channel id, so running this on every onCreate
        // does not make duplicate channels.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                "staff_messages",
                "Staff chat messages",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
        // Posting notifications needs a runtime grant only from Android 13 (TIRAMISU) on, so older
        // versions skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
        handleNotification(intent)
        setContent {
            App()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1002 is acted on. The pending callback is cleared before it is
        // invoked, so it runs at most once even if it starts a new request.
        if (requestCode == 1002) {
            val result = AndroidRuntime.locationPermissionResult
            AndroidRuntime.locationPermissionResult = null
            result?.invoke()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ProfilePhotoPicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of the activity's intent see this
        // notification, not the one it was launched with.
        setIntent(intent)
        handleNotification(intent)
    }

    private fun handleNotification(intent: android.content.Intent?) {
        // Both extras are required; if either is missing, the method returns without routing.
        val roomId = intent?.getStringExtra("roomId") ?: return
        val recipientUid = intent.getStringExtra("recipientId")
            ?: return
        NotificationRouter.openRoom(roomId, recipientUid)
    }

    override fun onStart() {
        super.onStart()
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        // Refreshes the token on every start, in addition to the refreshes the listener triggers
        // on auth changes.
        StaffMessagingService.refreshToken()
    }

    override fun onStop() {
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
        super.onStop()
    }

    companion object {
        private var emulatorsConfigured = false
    }
}
