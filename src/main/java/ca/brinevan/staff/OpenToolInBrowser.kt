/*
 * Opens the selected tool's URL in the browser, then clears the selection, which must not be null.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState

internal suspend fun openToolInBrowser(openedTool: MutableState<ToolLink?>) {
    openSystemBrowser(openedTool.value!!.doc.url)
    openedTool.value = null
}
