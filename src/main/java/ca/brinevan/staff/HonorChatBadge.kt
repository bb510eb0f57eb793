package ca.brinevan.staff

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle

/** The chat count on the launcher icon of Honor phones; every call does nothing on other makers. */
object HonorChatBadge {
    val supported: Boolean get() = Build.MANUFACTURER.equals("HONOR", ignoreCase = true)

    private val provider = Uri.parse("content://com.hihonor.android.launcher.settings.badge.provider/badge/")
    private var writes = 0L
    private var uid: String? = null
    private var count = 0L
    // Pushed messages in the count, so that reading one elsewhere takes it off.
    private val pushed = mutableSetOf<String>()

    /** Changes with every badge write, so a sync can tell whether a push or read came in meanwhile. */
    @Synchronized
    fun revision(): Long = writes

    /** Sets the badge from a chat sync: invited rooms and total unread count; pushes of the read events are dropped. */
    @Synchronized
    fun fromSync(context: Context, uid: String, invites: Int, total: Long, read: Set<String>) {
        if (!supported) return
        owner(uid)
        pushed -= read
        write(context, invites + total)
    }

    /** Counts a pushed message; badgeCount is the server's count when the push carries one. */
    @Synchronized
    fun afterPush(context: Context, uid: String, messageId: String, roomId: String, badgeCount: Int?) {
        if (!supported) return
        owner(uid)
        val added = pushed.add(messageId)
        write(context, badgeCount?.toLong() ?: (count + if (added) 1 else 0))
    }

    /** Takes messages read elsewhere off the count. */
    @Synchronized
    fun afterRead(context: Context, uid: String, eventIds: List<String>) {
        if (!supported) return
        owner(uid)
        val removed = eventIds.count(pushed::remove)
        if (removed > 0) write(context, count - removed)
    }

    @Synchronized
    fun clear(context: Context) {
        if (!supported) return
        uid = null
        pushed.clear()
        write(context, 0)
    }

    private fun owner(uid: String) {
        if (this.uid == uid) return
        this.uid = uid
        pushed.clear()
        count = 0
    }

    private fun write(context: Context, value: Long) {
        count = value.coerceIn(0, Int.MAX_VALUE.toLong())
        writes += 1
        val extras = Bundle().apply {
            putString("package", context.packageName)
            putString("class", MainActivity::class.java.name)
            putInt("badgenumber", count.toInt())
        }
        // A launcher without the badge provider simply shows no count.
        runCatching { context.contentResolver.call(provider, "change_badge", null, extras) }
    }
}
