package ca.brinevan.staff

import android.content.Context
import android.os.Build

/** The chat count on the launcher icon of Honor phones; every call does nothing on other makers. */
object HonorChatBadge {
    val supported: Boolean = Build.MANUFACTURER.equals("HONOR", ignoreCase = true)

    /** Changes with every badge write, so a sync can tell whether a push or read came in meanwhile. */
    fun revision(): Long = TODO("#10")

    /** Sets the badge from a chat sync: invited rooms, total unread count and the events read meanwhile. */
    fun fromSync(context: Context, uid: String, invites: Int, total: Long, read: Set<String>) {
        if (!supported) return
        TODO("#10")
    }

    /** Counts a pushed message; badgeCount is the server's count when the push carries one. */
    fun afterPush(context: Context, uid: String, messageId: String, roomId: String, badgeCount: Int?) {
        if (!supported) return
        TODO("#10")
    }

    /** Takes messages read elsewhere off the count. */
    fun afterRead(context: Context, uid: String, eventIds: List<String>) {
        if (!supported) return
        TODO("#10")
    }

    fun clear(context: Context) {
        if (!supported) return
        TODO("#10")
    }
}
