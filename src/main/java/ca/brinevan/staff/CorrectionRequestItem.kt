/*
 * Draws the correction request at index i by reading items[i] and placing CorrectionRequestContent
 * in a Surface with 14dp rounded corners and the accent-soft color. The list is fixed at
 * construction, so an index past its end throws.
 */
package ca.brinevan.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class CorrectionRequestItem(
    private val items: List<CorrectionRequest>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val request = items[i]
        Surface(shape = RoundedCornerShape(14.dp), color = Palette.accentSoft) {
            CorrectionRequestContent(request)
        }
    }
}
