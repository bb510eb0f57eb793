/*
 * Mirrors a Matrix timeline as a local list and reports it as NativeMessage values. Each onUpdate
 * batch of diffs is applied in order to the entries list. The whole list is then converted and
 * passed to the changed callback, so the callback gets a full snapshot rather than the diff.
 * Indexes in a diff refer to the list as left by the earlier diffs of the same batch, so the diffs
 * must be applied in sequence.
 */
package ca.brinevan.staff

import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.TimelineDiff
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.TimelineListener

class AndroidTimelineListener(
    val changed: (List<NativeMessage>) -> Unit
) : TimelineListener {
    /**
     * Local copy of the timeline in the order the diffs describe; only onUpdate changes it.
     */
    private val entries = mutableListOf<TimelineItem>()

    /**
     * Synchronized so that overlapping batches cannot interleave their edits to entries; the
     * changed callback also runs while this lock is held.
     */
    @Synchronized override fun onUpdate(diff: List<TimelineDiff>) {
        diff.forEach { change ->
            when (change) {
                is TimelineDiff.Append -> entries.addAll(change.values)
                is TimelineDiff.Clear -> entries.clear()
                is TimelineDiff.PushFront -> entries.add(0, change.value)
                is TimelineDiff.PushBack -> entries.add(change.value)
                is TimelineDiff.PopFront -> if (entries.isNotEmpty()) entries.removeAt(0)
                is TimelineDiff.PopBack -> if (entries.isNotEmpty()) entries.removeAt(entries.lastIndex)
                is TimelineDiff.Insert -> entries.add(change.index.toInt(), change.value)
                is TimelineDiff.Set -> entries[change.index.toInt()] = change.value
                is TimelineDiff.Remove -> entries.removeAt(change.index.toInt())
                is TimelineDiff.Truncate -> {
                    // Keeps the first length items: with 5 entries and a length of 3, the last two
                    // are removed, and a list already that short is left as is.
                    while (entries.size > change.length.toInt()) entries.removeAt(entries.lastIndex)
                }
                is TimelineDiff.Reset -> {
                    // Reset replaces the whole list with the given values.
                    entries.clear()
                    entries.addAll(change.values)
                }
            }
        }

        // Only message-like events are shown; everything else is skipped
        changed(entries.mapNotNull { item ->
            val event = item.asEvent() ?: return@mapNotNull null
            // Events whose content is not message-like are dropped here.
            val content = (event.content as? TimelineItemContent.MsgLike)?.content ?: return@mapNotNull null
            val body = when (val kind = content.kind) {
                is MsgLikeKind.Message -> kind.content.body
                is MsgLikeKind.UnableToDecrypt -> "Waiting for encryption keys. If you changed phones, restore chat recovery."
                is MsgLikeKind.Redacted -> "Message deleted"
                else -> return@mapNotNull null
            }
            // Uses whichever id the event carries, event id or transaction id, as the message id.
            val id = when (val eventOrTransactionId = event.eventOrTransactionId) {
                is EventOrTransactionId.EventId -> eventOrTransactionId.eventId
                is EventOrTransactionId.TransactionId -> eventOrTransactionId.transactionId
            }
            // Only the Message kind has a msgType, so deleted and undecryptable entries get no
            // attachment.
            val message = (content.kind as? MsgLikeKind.Message)?.content?.msgType
            val attachment = when (message) {
                is MessageType.Image -> message.content.source
                is MessageType.Video -> message.content.source
                else -> null
            }
            // Falls back to a default type when the media info or its mimetype is absent.
            val attachmentKind = when (message) {
                is MessageType.Image -> message.content.info?.mimetype ?: "image/jpeg"
                is MessageType.Video -> message.content.info?.mimetype ?: "video/mp4"
                else -> null
            }

            // The three booleans are, in order: sent by this user, not yet from the server, and
            // sending failed.
            NativeMessage(
                id,
                body,
                event.sender,
                event.isOwn,
                !event.isRemote,
                event.localSendState is EventSendState.SendingFailed,
                event.eventOrTransactionId,
                event.timestamp,
                attachment,
                attachmentKind
            )
        })
    }
}
