/*
 * Holds the fixed English text of the staff schedule screen's controls as composable lambdas, so
 * callers pass a label rather than build one. Most take a RowScope receiver, which fits Material3
 * button content slots. Each lambda is created once with the object and reused on every
 * recomposition.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ScheduleLabels {
    val todayLabel: @Composable RowScope.() -> Unit = { Text("Today") }
    val previousLabel: @Composable RowScope.() -> Unit = { Text("‹ Previous") }
    val nextLabel: @Composable RowScope.() -> Unit = { Text("Next ›") }
    val loadRemainingShiftsLabel: @Composable RowScope.() -> Unit = { Text("Load remaining shifts") }
    val addShiftButtonLabel: @Composable RowScope.() -> Unit = { Text("+ Add shift") }
    val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
    /**
     * Shows the same text as addShiftButtonLabel, but it is a separate value, so editing one
     * leaves the other unchanged.
     */
    val addShiftLabel: @Composable RowScope.() -> Unit = { Text("+ Add shift") }
    val removeLabel: @Composable RowScope.() -> Unit = { Text("Remove") }
    val cancelRemoveLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * Has no RowScope receiver, so it can fill a plain composable slot such as dialog body text,
     * not just button content.
     */
    val removeShiftPrompt: @Composable () -> Unit = { Text("Remove this shift?") }
    val chooseLabel: @Composable RowScope.() -> Unit = { Text("Choose") }
    val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val chooseTimeLabel: @Composable RowScope.() -> Unit = { Text("Choose") }
    val cancelTimeLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * Also has no receiver, so it suits a title slot in the time-choosing dialog.
     */
    val chooseTimeTitle: @Composable () -> Unit = { Text("Choose time") }
    val cancelEditLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val removeShiftLabel: @Composable RowScope.() -> Unit = { Text("Remove shift") }
}
