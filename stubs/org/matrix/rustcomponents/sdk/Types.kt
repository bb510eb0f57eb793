// Stand-in for the Matrix Rust SDK's Kotlin bindings (org.matrix.rustcomponents.sdk): records, enums and
// listener interfaces of the client stand-in in Client.kt.
package org.matrix.rustcomponents.sdk

enum class SlidingSyncVersionBuilder { NATIVE }
enum class SyncServiceState { IDLE, RUNNING, ERROR }
enum class RecoveryState { UNKNOWN, ENABLED, DISABLED, INCOMPLETE }
enum class Membership { INVITED, JOINED }
enum class ReceiptType { READ }
enum class PushFormat { EVENT_ID_ONLY }

open class ClientException(message: String) : Exception(message)
class ClientBuildException(message: String) : ClientException(message)

data class Session(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String,
    val deviceId: String,
    val homeserverUrl: String,
)

data class CreateRoomParameters(
    val name: String?,
    val isDirect: Boolean = false,
    val invite: List<String>? = null,
)

data class PusherIdentifiers(val pushkey: String, val appId: String)
data class HttpPusherData(val url: String, val format: PushFormat?, val defaultPayload: String?)
sealed class PusherKind {
    data class Http(val data: HttpPusherData) : PusherKind()
}

data class RoomHero(val userId: String)
data class RoomInfo(
    val id: String,
    val displayName: String?,
    val rawName: String?,
    val isDirect: Boolean,
    val membership: Membership,
    val joinedMembersCount: ULong,
    val heroes: List<RoomHero>,
    val numUnreadMessages: ULong,
)

class TaskHandle internal constructor(private val onCancel: () -> Unit) {
    fun cancel() = onCancel()
}

interface SyncServiceStateObserver { fun onUpdate(state: SyncServiceState) }

sealed class RoomListLoadingState {
    object NotLoaded : RoomListLoadingState()
    data class Loaded(val maximumNumberOfRooms: UInt?) : RoomListLoadingState()
}
interface RoomListLoadingStateListener { fun onUpdate(state: RoomListLoadingState) }
data class RoomListLoadingStateResult(val stateStream: TaskHandle)

/**
 * Only the Reset variant is modelled here, so every entries update arrives as a whole new list;
 * the SDK's RoomListEntriesUpdate also has incremental variants such as Append, Insert, Set,
 * Remove and Truncate.
 */
sealed class RoomListEntriesUpdate {
    data class Reset(val values: List<Room>) : RoomListEntriesUpdate()
}
interface RoomListEntriesListener { fun onUpdate(roomEntriesUpdate: List<RoomListEntriesUpdate>) }

/**
 * Only the final Done step is modelled here; the SDK's EnableRecoveryProgress also reports
 * intermediate steps, such as creating the backup and the recovery key, before Done.
 */
sealed class EnableRecoveryProgress {
    data class Done(val recoveryKey: String) : EnableRecoveryProgress()
}
interface EnableRecoveryProgressListener { fun onUpdate(status: EnableRecoveryProgress) }

class RoomMessageEventContentWithoutRelation internal constructor(internal val body: String)

/** The body is kept as the markdown source, as the SDK does for `body`. */
fun messageEventContentFromMarkdown(md: String) = RoomMessageEventContentWithoutRelation(md)

sealed class SendTarget { object Event : SendTarget() }

sealed class EventOrTransactionId {
    data class EventId(val eventId: String) : EventOrTransactionId()
    data class TransactionId(val transactionId: String) : EventOrTransactionId()
}

sealed class EventSendState {
    data class SendingFailed(val error: String) : EventSendState()
}

data class MediaSource internal constructor(private val url: String) { fun url() = url }
data class ImageInfo(val mimetype: String?)
data class VideoInfo(val mimetype: String?)
data class TextMessageContent(val body: String)
data class ImageMessageContent(val filename: String, val source: MediaSource, val info: ImageInfo?)
data class VideoMessageContent(val filename: String, val source: MediaSource, val info: VideoInfo?)

sealed class MessageType {
    data class Text(val content: TextMessageContent) : MessageType()
    data class Image(val content: ImageMessageContent) : MessageType()
    data class Video(val content: VideoMessageContent) : MessageType()
}

data class MessageContent(val msgType: MessageType, val body: String)

sealed class MsgLikeKind {
    data class Message(val content: MessageContent) : MsgLikeKind()
    data class UnableToDecrypt(val msg: String) : MsgLikeKind()
    object Redacted : MsgLikeKind()
}
data class MsgLikeContent(val kind: MsgLikeKind)

sealed class TimelineItemContent {
    data class MsgLike(val content: MsgLikeContent) : TimelineItemContent()
}

data class EventTimelineItem(
    val isRemote: Boolean,
    val eventOrTransactionId: EventOrTransactionId,
    val sender: String,
    val isOwn: Boolean,
    val content: TimelineItemContent,
    val timestamp: Long,
    val localSendState: EventSendState?,
)

/**
 * Each item here wraps an event, so asEvent never gives null; in the SDK, virtual timeline items
 * such as day dividers and read markers give null from asEvent.
 */
data class TimelineItem internal constructor(private val event: EventTimelineItem) {
    fun asEvent(): EventTimelineItem? = event
}

sealed class TimelineDiff {
    data class Append(val values: List<TimelineItem>) : TimelineDiff()
    object Clear : TimelineDiff()
    data class PushFront(val value: TimelineItem) : TimelineDiff()
    data class PushBack(val value: TimelineItem) : TimelineDiff()
    object PopFront : TimelineDiff()
    object PopBack : TimelineDiff()
    data class Insert(val index: UInt, val value: TimelineItem) : TimelineDiff()
    data class Set(val index: UInt, val value: TimelineItem) : TimelineDiff()
    data class Remove(val index: UInt) : TimelineDiff()
    data class Truncate(val length: UInt) : TimelineDiff()
    data class Reset(val values: List<TimelineItem>) : TimelineDiff()
}

interface TimelineListener { fun onUpdate(diff: List<TimelineDiff>) }
