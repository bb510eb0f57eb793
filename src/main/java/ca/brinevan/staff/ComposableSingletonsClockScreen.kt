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
internal object `ComposableSingletons$ClockScreenKt` {
  /**
   * Each value is built once and the same lambda instance is returned on every read, so passing it
   * as a slot adds no per-recomposition allocation. RowScope receivers match Material3
   * Button-style content slots.
   */
  internal val `lambda$191307777`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Start a new shift instead")
  }

  internal val `lambda$825606786`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Open location settings")
  }

  internal val `lambda$-844241746`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "View my shifts")
  }

  internal val `lambda$-1019198875`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Missed a punch? Request correction")
  }

  internal val `lambda$-1086849998`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Show more of my shifts")
  }

  /**
   * LazyItemScope receivers let these be passed straight as lazy list item content; they cannot be
   * used where a RowScope or plain slot is expected.
   */
  internal val `lambda$1450882107`: @Composable@UiComposable LazyItemScope.() -> Unit = {
    SyncError(message = "Correction requests could not sync")
  }

  internal val `lambda$632742244`: @Composable@UiComposable LazyItemScope.() -> Unit = {
    Text(
      text = "My correction requests",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  internal val `lambda$105311294`: @Composable@UiComposable LazyItemScope.() -> Unit = {
    Text(
      text = "Recent clock events",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  internal val `lambda$-1024263997`: @Composable@UiComposable LazyItemScope.() -> Unit = {
    SyncError(message = "Clock history cannot sync")
  }

  /**
   * Empty-state text uses the secondary palette colour so it reads as muted next to the bold
   * section headers.
   */
  internal val `lambda$1613697058`: @Composable@UiComposable LazyItemScope.() -> Unit = {
    Text(
      text = "No clock events yet",
      color = Palette.secondary
    )
  }

  internal val `lambda$-636072843`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Start new shift")
  }

  internal val `lambda$-1342669449`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$-64313481`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Choose")
  }

  internal val `lambda$299153017`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * Plain no-receiver lambdas suit generic title or text slots.
   */
  internal val `lambda$-1209226413`: @Composable () -> Unit = {
    Text(text = "Choose time")
  }

  internal val `lambda$322246394`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Choose")
  }

  internal val `lambda$997406520`: @Composable@UiComposable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$-2071868671`: @Composable () -> Unit = {
    Text(text = "Request a correction")
  }

  internal val `lambda$1986503804`: @Composable () -> Unit = {
    Text(text = "Start a new shift?")
  }

  /**
   * This wording promises that no clock-out is invented and the previous record is left unchanged.
   * Keep it in step with what starting a new shift actually does.
   */
  internal val `lambda$-514278147`: @Composable () -> Unit = {
    Text(
      text = "Your previous clock-out is missing. This starts a new shift without inventing a clock-out or changing the previous record. Request a correction for the missing time."
    )
  }

  internal val `lambda$1881498896`: @Composable () -> Unit = {
    Text(text = "Why do you need a correction?")
  }
}
