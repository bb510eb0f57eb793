/*
 * Collects emitted lists of message keys into a Compose state, replacing the whole list with each
 * emitted value.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class VisibleKeysCollector(
    private val visibleMessageKeys: MutableState<List<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        visibleMessageKeys.value = value
    }
}
