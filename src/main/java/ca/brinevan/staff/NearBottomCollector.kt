/*
 * Collects Boolean flow values into a Compose state, so each emission updates whatever reads
 * nearBottom.
 */
package ca.brinevan.staff

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NearBottomCollector(
    private val nearBottom: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        nearBottom.value = value
    }
}
