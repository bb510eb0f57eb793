// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): this device's push token,
// the service that receives pushes, and the pushed message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var current: String? = null

    /** The device token, made on first request and kept until deleteToken. */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) { current ?: "fcm-${UUID.randomUUID()}".also { current = it } })

    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val messageId: String? = null,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
