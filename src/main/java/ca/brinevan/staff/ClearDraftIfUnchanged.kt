/*
 * Replaces the drafts state with the result of clearIfUnchanged for sendRoom and body.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun clearDraftIfUnchanged(
    sendRoom: String,
    body: String,
    drafts: MutableState<ChatDrafts>,
) {
    drafts.value = drafts.value.clearIfUnchanged(sendRoom, body)
}
