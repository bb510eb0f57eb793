/*
 * Holds fixed composable lambdas with the clock screen's user-facing text, so each caller passes a
 * ready-made slot instead of writing an inline block. Three shapes are used: RowScope lambdas for
 * button content, LazyItemScope lambdas for lazy-list items, and receiverless lambdas for dialog
 * titles, body text and field labels. Because each is a property of a singleton object, every read
 * returns the same lambda instance.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the clock screen.
@Suppress("UnusedReceiverParameter")
internal object ClockLabels {
  /**
   * The RowScope receiver matches the content slot type of Material buttons; the body never uses
   * it.
   */
  internal val startNewShiftInsteadLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Start a new shift instead")
  }

  internal val openLocationSettingsLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Open location settings")
  }

  internal val viewMyShiftsLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "View my shifts")
  }

  internal val requestCorrectionLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Missed a punch? Request correction")
  }

  internal val showMoreHistoryLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Show more of my shifts")
  }

  /**
   * LazyItemScope lets this be passed straight to a lazy list's item builder; the message goes to
   * SyncError.
   */
  internal val correctionsSyncError: @Composable@UiComposable LazyItemScope.() -> Unit = {
    SyncError(message = "Correction requests could not sync")
  }

  internal val correctionsHeader: @Composable@UiComposable LazyItemScope.() -> Unit = {
    Text(
      text = "My correction requests",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  internal val historyHeader: @Composable@UiComposable LazyItemScope.() -> Unit = {
    Text(
      text = "Recent clock events",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  internal val historySyncError: @Composable@UiComposable LazyItemScope.() -> Unit = {
    SyncError(message = "Clock history cannot sync")
  }

  /**
   * Shown when the history list has no events, in Palette.secondary instead of the default text
   * color.
   */
  internal val noHistoryText: @Composable@UiComposable LazyItemScope.() -> Unit = {
    Text(
      text = "No clock events yet",
      color = Palette.secondary
    )
  }

  internal val confirmNewShiftLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Start new shift")
  }

  /**
   * Same text as cancelLabel and cancelTimeLabel, but a separate instance, so changing one
   * dialog's wording leaves the others as they are.
   */
  internal val cancelNewShiftLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val chooseStoreLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Choose")
  }

  internal val cancelLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * No receiver, which fits an optional title slot such as the one AlertDialog takes.
   */
  internal val chooseTimeTitle: @Composable () -> Unit = {
    Text(text = "Choose time")
  }

  internal val chooseTimeLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Choose")
  }

  internal val cancelTimeLabel: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val correctionTitle: @Composable () -> Unit = {
    Text(text = "Request a correction")
  }

  internal val newShiftTitle: @Composable () -> Unit = {
    Text(text = "Start a new shift?")
  }

  /**
   * Body text of the new-shift confirmation, shown alongside newShiftTitle and the confirm and
   * cancel labels.
   */
  internal val missingClockOutText: @Composable () -> Unit = {
    Text(
      text = "Your previous clock-out is missing. This starts a new shift without inventing a clock-out or changing the previous record. Request a correction for the missing time."
    )
  }

  internal val correctionReasonLabel: @Composable () -> Unit = {
    Text(text = "Why do you need a correction?")
  }
}
