/*
 * Shows chat alerts for incoming push messages and keeps this device's push token registered with
 * the backend for the signed-in user, then removes that registration during sign-out. A new token
 * or refreshToken leads to register, which fetches the messaging token, calls registerDevice and
 * hands the returned key and gateway to MatrixPush.register, retrying with backoff on failure.
 * prepareSignOut stops retries and runs unregister, waiting for any in-flight registration to
 * finish first. The companion state is shared by both flows and is changed inside handler posts
 * and Task completion listeners, so the busy flag keeps the two flows from overlapping.
 */
package ca.brinevan.staff

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class StaffMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) = saveToken(token)

  override fun onMessageReceived(message: RemoteMessage) {
    // Badge-only pushes never produce a visible alert.
    if (message.data["type"] == "matrix_badge") return
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    // Pushes meant for another account, or with no recipientId, are dropped so a shared device
    // never shows someone else's chat.
    if (message.data["recipientId"] != uid) return
    // The message id becomes the notification tag, so a push with neither id is ignored.
    val messageId = message.data["messageId"] ?: message.messageId ?: return
    // Deriving the request code from the same id gives different messages different
    // PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite another alert's extras.
    val requestCode = (message.data["messageId"] ?: message.messageId ?: "chat").hashCode()
    val open = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("roomId", message.data["roomId"])
      putExtra("recipientId", message.data["recipientId"])
    }
    val pending = PendingIntent.getActivity(
      this,
      requestCode,
      open,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Title and body prefer the notification payload, then data fields, then fixed text.
    val title = message.notification?.title ?: message.data["notificationTitle"] ?: "M Crew"
    val body = message.notification?.body ?: message.data["notificationBody"] ?: "New message"
    val alert = NotificationCompat.Builder(this, "staff_messages")
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(android.R.drawable.ic_dialog_email)
      .setNumber(1)
      .setOnlyAlertOnce(true)
      .setContentIntent(pending)
      .setAutoCancel(true)
      .build()
    // Tag messageId with id 0 makes a repeated push replace its alert, and clearReadNotifications
    // cancels it with the same pair.
    getSystemService(NotificationManager::class.java)?.notify(messageId, 0, alert)
    val roomId = message.data["roomId"].orEmpty()
    // A missing or non-numeric badgeCount becomes null.
    val badgeCount = message.data["badgeCount"]?.toIntOrNull()
    HonorChatBadge.afterPush(this, uid, messageId, roomId, badgeCount)
  }

  companion object {
    private val handler = Handler(Looper.getMainLooper())
    private var retryCount = 0
    private var retry: Runnable? = null
    /**
     * busy is true while a registration or unregistration call is outstanding, and refreshPending
     * remembers a refresh requested during that time.
     */
    private var busy = false
    private var signingOut = false
    private var refreshPending = false
    /**
     * The uid the last registration started for, which finishRegistration compares with the
     * current user.
     */
    private var registrationUid: String? = null
    private var signOutCompletion: ((String?) -> Unit)? = null
    private const val failure = "Connect to the internet and retry signing out so message alerts can be removed safely."

    fun refreshToken() {
      handler.post {
        // With nobody signed in, sign-out and retry state are reset and the push configuration is
        // cleared.
        if (FirebaseAuth.getInstance().currentUser == null) {
          signingOut = false
          retryCount = 0
          refreshPending = false
          retry?.let(handler::removeCallbacks)
          retry = null
          MatrixPush.configuration.value = null
          return@post
        }
        // An explicit refresh restarts the backoff from its first step.
        retryCount = 0
        retry?.let(handler::removeCallbacks)
        retry = null
        if (busy) refreshPending = true else register()
      }
    }

    private fun scheduleRetry() {
      if (signingOut || retryCount >= 6) return
      retry?.let(handler::removeCallbacks)
      // Exponential backoff starting at 5 seconds
      val delay = 5_000L shl retryCount
      retryCount += 1
      retry = Runnable {
        retry = null
        register()
      }.also { handler.postDelayed(it, delay) }
    }

    private fun register() {
      if (busy || signingOut) return
      val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
      busy = true
      registrationUid = uid
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (signingOut || FirebaseAuth.getInstance().currentUser?.uid != uid) {
          finishRegistration()
          return@addOnCompleteListener
        }
        val token = (if (task.isSuccessful) task.result else null)?.takeIf(String::isNotBlank)
        if (token == null) {
          finishRegistration()
          scheduleRetry()
          return@addOnCompleteListener
        }
        val payload = mutableMapOf<String, Any>(
          "uid" to uid,
          "token" to token,
          "platform" to "android",
        )
        // Asks the backend for client-side notification handling when HonorChatBadge.supported is
        // true.
        if (HonorChatBadge.supported) payload["notificationMode"] = "client"
        androidStaffCallable("registerDevice").call(payload).addOnCompleteListener { registration ->
          if (!signingOut && FirebaseAuth.getInstance().currentUser?.uid == uid) {
            // A failed call or a non-map result leaves key null and leads to a retry.
            val data = (if (registration.isSuccessful) registration.result.data else null) as? Map<*, *>
            val key = data?.get("matrixPushKey") as? String
            val gateway = data?.get("gatewayUrl") as? String
            if (key != null && gateway != null) {
              MatrixPush.register(uid, key, gateway)
              retryCount = 0
            } else {
              scheduleRetry()
            }
          }
          // Runs whether or not the result was used, so busy is always released.
          finishRegistration()
        }
      }
    }

    private fun finishRegistration() {
      busy = false
      // A sign-out that waited for this registration continues from here.
      if (signingOut && signOutCompletion != null) {
        unregister()
        return
      }
      // Registers again if a refresh arrived meanwhile or the signed-in user differs from the one
      // just registered.
      if (refreshPending || FirebaseAuth.getInstance().currentUser?.uid != registrationUid) {
        refreshPending = false
        register()
      }
    }

    private fun saveToken(token: String) {
      if (token.isNotBlank()) refreshToken()
    }

    fun prepareSignOut(complete: (String?) -> Unit) {
      handler.post {
        // Only one sign-out may run at a time, and a second caller is answered at once.
        if (signOutCompletion != null) {
          complete("Sign-out is already in progress.")
          return@post
        }
        signingOut = true
        signOutCompletion = complete
        retry?.let(handler::removeCallbacks)
        retry = null
        // When busy, finishRegistration starts unregister once the current call completes.
        if (!busy) unregister()
      }
    }

    private fun unregister() {
      val uid = FirebaseAuth.getInstance().currentUser?.uid
      if (uid == null) {
        finishSignOut(null)
        return
      }
      busy = true
      // Forcing a token refresh checks that the account is still valid and the server is reachable
      // before unregistering.
      FirebaseAuth.getInstance().currentUser!!.getIdToken(true).addOnCompleteListener { verification ->
        if (!verification.isSuccessful) {
          val code = (verification.exception as? FirebaseAuthException)?.errorCode.orEmpty()
          // For these error codes only the local messaging token is deleted, and sign-out then
          // counts as successful if that deletion succeeds.
          val revoked = code in setOf("ERROR_USER_DISABLED", "ERROR_USER_NOT_FOUND", "ERROR_USER_TOKEN_EXPIRED", "ERROR_INVALID_USER_TOKEN")
          if (revoked) {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { deletion ->
              finishSignOut(if (deletion.isSuccessful) null else failure)
            }
          } else finishSignOut(failure)
          return@addOnCompleteListener
        }
        unregisterAuthenticated(uid)
      }
    }

    private fun unregisterAuthenticated(uid: String) {
      FirebaseMessaging.getInstance().token.addOnCompleteListener { result ->
        val token = (if (result.isSuccessful) result.result else null)?.takeIf(String::isNotBlank)
        if (token == null) {
          finishSignOut(failure)
          return@addOnCompleteListener
        }
        androidStaffCallable("unregisterDevice").call(
          mapOf("uid" to uid, "token" to token),
        ).addOnCompleteListener { unregistration ->
          finishSignOut(if (unregistration.isSuccessful) null else failure)
        }
      }
    }

    private fun finishSignOut(failure: String?) {
      busy = false
      val finish = signOutCompletion
      signOutCompletion = null
      // On success signingOut stays true, which keeps register from running until refreshToken
      // sees no user.
      if (failure == null) {
        AndroidRuntime.activity.getSystemService(NotificationManager::class.java)?.cancelAll()
        HonorChatBadge.clear(AndroidRuntime.activity)
      } else {
        // On failure registration is allowed again and retries resume, and the caller receives the
        // message.
        signingOut = false
        scheduleRetry()
      }
      finish?.invoke(failure)
    }

    fun clearReadNotifications(uid: String, eventIds: List<String>) {
      if (FirebaseAuth.getInstance().currentUser?.uid != uid) return
      val manager = AndroidRuntime.activity.getSystemService(NotificationManager::class.java)
      // Each event id is cancelled with the same tag and id 0 used by notify.
      eventIds.forEach { manager?.cancel(it, 0) }
      HonorChatBadge.afterRead(AndroidRuntime.activity, uid, eventIds)
    }
  }
}
