// Stand-in for the Matrix homeserver behind the org.matrix.rustcomponents.sdk stand-in: accounts (JWT login), rooms,
// messages, receipts, pushers, recovery keys and uploaded media in memory, plus GET /_matrix/client/v3/account/whoami
// on 127.0.0.1.
package matrixhome

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class MatrixException(val errcode: String, message: String) : Exception("$errcode: $message")

object MatrixHomeserver {
    const val serverName = "staff.local"

    /** One stored event. [content] holds e.g. msgtype/body for m.room.message, name for m.room.name. */
    data class Event(
        val eventId: String, val roomId: String, val type: String, val sender: String, val originServerTs: Long,
        val content: Map<String, String>, val stateKey: String? = null, val txnId: String? = null,
    )

    data class Device(val userId: String, val deviceId: String, val accessToken: String, val since: Long, val hasSecrets: Boolean)

    data class Pusher(
        val userId: String, val pushkey: String, val appId: String, val url: String?, val format: String?,
        val appDisplayName: String, val deviceDisplayName: String, val profileTag: String?, val lang: String,
    )

    /** A room as one user sees it. [membership] is join, invite, leave or null. */
    data class RoomView(
        val id: String, val name: String?, val displayName: String, val isDirect: Boolean, val membership: String?,
        val joined: List<String>, val invited: List<String>, val unread: Int, val lastTs: Long,
    )

    private class Room(val id: String, val isDirect: Boolean) {
        var name: String? = null
        val members = LinkedHashMap<String, String>()
        val power = HashMap<String, Int>()
        val events = ArrayList<Event>()
        val receipts = HashMap<String, String>()
    }

    private class Account { var recoveryKey: String? = null; val pushers = LinkedHashMap<String, Pusher>() }

    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val accounts = HashMap<String, Account>()
    private val devices = HashMap<String, Device>()
    private val rooms = LinkedHashMap<String, Room>()
    private val media = HashMap<String, ByteArray>()
    private var counter = 0L
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** While true every message send is refused, as by a rate-limited or failing server. */
    @Volatile var refusing = false

    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only whoami is served over HTTP, on a free port chosen the first time baseUrl is read.
        // Every other operation here is a direct method call, unlike a homeserver, which serves
        // the whole client-server API.
        server.createContext("/_matrix/client/v3/account/whoami") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let(::whoami)
            val body = if (user != null) """{"user_id":"$user"}"""
            else """{"errcode":"M_UNKNOWN_TOKEN","error":"Unknown access token"}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (user != null) 200 else 401, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = null
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    /** Forgets every account, device, room and upload. */
    @Synchronized fun reset() { refusing = false; accounts.clear(); devices.clear(); rooms.clear(); media.clear() }

    fun userId(localpart: String) = "@$localpart:$serverName"

    fun addListener(listener: (roomId: String) -> Unit) = listeners.add(listener)
    fun removeListener(listener: (roomId: String) -> Unit) = listeners.remove(listener)

    /** An HS256 JWT for `org.matrix.login.jwt`, valid for five minutes. */
    fun mintLoginToken(localpart: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + 300
        val body = enc.encodeToString("""{"sub":"$localpart","iss":"staff-backend","exp":$exp}""".toByteArray())
        return "$head.$body.${enc.encodeToString(sign("$head.$body"))}"
    }

    private fun sign(data: String) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(data.toByteArray()) }

    private fun id(prefix: Char): String = "$prefix${(++counter).toString(36)}${random.nextInt(1 shl 30).toString(36)}"

    /** Checks the JWT and opens a device (the given one again, or a new one) with a fresh access token. */
    @Synchronized fun login(jwt: String, deviceId: String? = null): Device {
        val localpart = runCatching {
            val parts = jwt.split('.')
            require(Base64.getUrlDecoder().decode(parts[2]).contentEquals(sign("${parts[0]}.${parts[1]}")))
            val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
            require(claims.getValue("exp").jsonPrimitive.long * 1000 >= System.currentTimeMillis())
            claims.getValue("sub").jsonPrimitive.content
        }.getOrElse { throw MatrixException("M_FORBIDDEN", "JWT validation failed") }
        val user = userId(localpart)
        accounts.getOrPut(user) { Account() }
        val old = devices.values.firstOrNull { it.userId == user && it.deviceId == deviceId }
        old?.let { devices.remove(it.accessToken) }
        val device = Device(user, deviceId ?: id('D').uppercase(), id('t'), old?.since ?: System.currentTimeMillis(), old?.hasSecrets ?: false)
        devices[device.accessToken] = device
        return device
    }

    /** Keeps an uploaded file and gives its mxc:// URI. */
    @Synchronized fun upload(bytes: ByteArray): String = "mxc://$serverName/${id('m')}".also { media[it] = bytes.copyOf() }

    /** The bytes uploaded under [uri]; an unknown URI is refused. */
    @Synchronized fun download(uri: String): ByteArray =
        media[uri]?.copyOf() ?: throw MatrixException("M_NOT_FOUND", "Unknown media $uri")

    @Synchronized fun whoami(accessToken: String): String? = devices[accessToken]?.userId

    @Synchronized fun device(accessToken: String): Device =
        devices[accessToken] ?: throw MatrixException("M_UNKNOWN_TOKEN", "Unknown access token")

    @Synchronized fun recoveryKey(userId: String): String? = accounts[userId]?.recoveryKey

    /** Sets (or with null removes) the account's recovery key; only [accessToken]'s device then holds the secrets. */
    fun setRecoveryKey(accessToken: String, key: String?) = changed("") {
        val device = device(accessToken)
        // A real homeserver never sees the recovery key, because secret storage is encrypted on
        // the client. Here the key is kept in plain text, and recover compares it with whitespace
        // ignored.
        accounts.getValue(device.userId).recoveryKey = key
        devices.replaceAll { _, d -> if (d.userId == device.userId) d.copy(hasSecrets = d === device && key != null) else d }
    }

    /** Unlocks the secrets for this device when [key] is the account's recovery key. */
    fun recover(accessToken: String, key: String) = changed("") {
        val device = device(accessToken)
        val stored = accounts.getValue(device.userId).recoveryKey
        if (stored == null || stored.filterNot(Char::isWhitespace) != key.filterNot(Char::isWhitespace))
            throw MatrixException("M_FORBIDDEN", "Wrong recovery key")
        devices[accessToken] = device.copy(hasSecrets = true)
    }

    @Synchronized fun setPusher(pusher: Pusher, append: Boolean) {
        val key = "${pusher.appId}|${pusher.pushkey}"
        if (!append) accounts.values.forEach { it.pushers.remove(key) }
        accounts.getOrPut(pusher.userId) { Account() }.pushers[key] = pusher
    }

    @Synchronized fun pushers(userId: String): List<Pusher> = accounts[userId]?.pushers?.values?.toList().orEmpty()

    fun createRoom(creator: String, name: String? = null, invite: List<String> = emptyList(), isDirect: Boolean = false): String {
        val room = synchronized(this) {
            Room("!${id('r')}:$serverName", isDirect).also { rooms[it.id] = it; it.power[creator] = 100 }
        }
        changed(room.id) {
            state(room, creator, "m.room.create", "", mapOf("creator" to creator))
            state(room, creator, "m.room.member", creator, mapOf("membership" to "join"))
            if (name != null) state(room, creator, "m.room.name", "", mapOf("name" to name))
            invite.forEach { state(room, creator, "m.room.member", it, mapOf("membership" to "invite")) }
        }
        return room.id
    }

    fun invite(roomId: String, sender: String, userId: String) = changed(roomId) {
        val room = joined(roomId, sender)
        if (room.members[userId] != "join") state(room, sender, "m.room.member", userId, mapOf("membership" to "invite"))
    }

    fun join(roomId: String, userId: String) = changed(roomId) {
        val room = room(roomId)
        if (room.members[userId] != "invite" && room.members[userId] != "join") throw MatrixException("M_FORBIDDEN", "$userId is not invited to $roomId")
        if (room.members[userId] != "join") state(room, userId, "m.room.member", userId, mapOf("membership" to "join"))
    }

    /** Renaming needs power level 50 (the creator has 100). */
    fun setName(roomId: String, sender: String, name: String) = changed(roomId) {
        val room = joined(roomId, sender)
        if ((room.power[sender] ?: 0) < 50) throw MatrixException("M_FORBIDDEN", "$sender may not rename $roomId")
        state(room, sender, "m.room.name", "", mapOf("name" to name))
    }

    /** Sends an m.room.message; a repeated [txnId] from the same sender returns the first event id. */
    fun sendMessage(roomId: String, sender: String, body: String, txnId: String? = null, msgtype: String = "m.text",
                    extra: Map<String, String> = emptyMap()): String =
        changed(roomId) {
            val room = joined(roomId, sender)
            if (refusing) throw MatrixException("M_LIMIT_EXCEEDED", "Too many requests")
            room.events.firstOrNull { txnId != null && it.txnId == txnId && it.sender == sender }
                ?: add(room, Event(id('$'), roomId, "m.room.message", sender, System.currentTimeMillis(),
                    extra + mapOf("msgtype" to msgtype, "body" to body), txnId = txnId)).also { room.receipts[sender] = it.eventId }
        }.eventId

    fun markRead(roomId: String, userId: String, eventId: String) = changed(roomId) {
        val room = room(roomId)
        val at = room.events.indexOfFirst { it.eventId == eventId }
        val old = room.events.indexOfFirst { it.eventId == room.receipts[userId] }
        if (at < 0) throw MatrixException("M_NOT_FOUND", "Unknown event $eventId")
        if (at > old) room.receipts[userId] = eventId
    }

    /** Messages from others after the user's read receipt. */
    @Synchronized fun unreadCount(roomId: String, userId: String): Int {
        val room = rooms[roomId] ?: return 0
        val from = room.events.indexOfFirst { it.eventId == room.receipts[userId] } + 1
        return room.events.drop(from).count { it.type == "m.room.message" && it.sender != userId }
    }

    @Synchronized fun messages(roomId: String): List<Event> = room(roomId).events.filter { it.type == "m.room.message" }

    /** Rooms where the user is joined or invited, most recent activity first. */
    @Synchronized fun roomIds(userId: String): List<String> = rooms.values
        .filter { it.members[userId] == "join" || it.members[userId] == "invite" }
        .sortedByDescending { it.events.last().originServerTs }.map { it.id }

    @Synchronized fun roomView(roomId: String, userId: String): RoomView? {
        val room = rooms[roomId] ?: return null
        val joined = room.members.filterValues { it == "join" }.keys.toList()
        val invited = room.members.filterValues { it == "invite" }.keys.toList()
        val others = (joined + invited).filter { it != userId }
        // Without a name, the display is the localpart of every other joined or invited member,
        // joined by commas: @ann:staff.local and @bo:staff.local give "ann, bo". The spec's
        // algorithm instead uses a few heroes' display names and wording such as "and N others".
        val display = room.name ?: others.joinToString(", ") { it.substringBefore(':').drop(1) }.ifEmpty { "Empty room" }
        return RoomView(room.id, room.name, display, room.isDirect, room.members[userId], joined, invited,
            unreadCount(roomId, userId), room.events.last().originServerTs)
    }

    private fun room(roomId: String) = rooms[roomId] ?: throw MatrixException("M_NOT_FOUND", "Unknown room $roomId")

    private fun joined(roomId: String, userId: String) = room(roomId).also {
        if (it.members[userId] != "join") throw MatrixException("M_FORBIDDEN", "$userId is not in $roomId")
    }

    private fun state(room: Room, sender: String, type: String, key: String, content: Map<String, String>) {
        add(room, Event(id('$'), room.id, type, sender, System.currentTimeMillis(), content, key))
        when (type) {
            "m.room.member" -> room.members[key] = content.getValue("membership")
            "m.room.name" -> room.name = content["name"]?.ifBlank { null }
        }
    }

    private fun add(room: Room, event: Event) = event.also { room.events += it }

    /** Runs [block] under the lock, then tells the listeners ("" = every room). */
    private fun <T> changed(roomId: String, block: () -> T): T {
        val result = synchronized(this, block)
        // Listeners run on the calling thread after the lock is released, in place of the /sync
        // responses through which a real server reports changes.
        listeners.forEach { it(roomId) }
        return result
    }
}
