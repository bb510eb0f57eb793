/*
 * Calls the refresh-grant callback the state holds right now and returns forAndroid applied to its
 * grant.
 */
package ca.brinevan.staff

import androidx.compose.runtime.State

internal suspend fun nativeMatrixChatFetchGrant(
    currentRefreshGrant: State<suspend () -> MatrixLoginGrant>,
): MatrixLoginGrant =
    forAndroid(currentRefreshGrant.value.invoke())
