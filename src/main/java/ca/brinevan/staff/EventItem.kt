/*
 * Draws one attendance event row, with the clock direction on the left. The right side shows the
 * server timestamp and a line naming the work store and the clock location. Store ids are turned
 * into names through the stores list, and the raw id shows when no store matches.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gitlive.firebase.firestore.Timestamp
import dev.gitlive.firebase.firestore.toMilliseconds

class EventItem(
    private val items: List<AttendanceEvent>,
    private val stores: List<StoreDoc>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val event = items[i]
        Surface(shape = RoundedCornerShape(14.dp), color = Palette.accentSoft) {
            Row(
                Modifier.fillMaxWidth().padding(15.dp),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                // Only the exact type "in" reads as Clock in, and any other value, even an empty
                // one, reads as Clock out.
                Text(
                    if (event.doc.type == "in") "Clock in" else "Clock out",
                    fontWeight = FontWeight.Bold
                )
                Column(horizontalAlignment = Alignment.End) {
                    // When serverAt is null or is not a Timestamp, the safe cast gives null and
                    // the label falls back to "Syncing…".
                    Text(
                        (event.doc.serverAt as? Timestamp)
                            ?.toMilliseconds()
                            ?.toLong()
                            ?.let(::formatDateTime) ?: "Syncing…",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // If several stores share an id, the first one wins. If no store has that id,
                    // the raw storeId is shown instead.
                    val workStore = stores.firstOrNull { it.id == event.doc.storeId }?.name
                        ?: event.doc.storeId
                    // Without a recorded clock location the work store counts as the clock location
                    val clockLocationId = event.doc.clockLocationStoreId.ifBlank { event.doc.storeId }
                    // ifBlank above treats whitespace-only values as missing, just like empty
                    // ones.
                    val clockLocation = stores.firstOrNull { it.id == clockLocationId }?.name ?: clockLocationId
                    // The two cases differ by id, not by name. For example, with storeId "s1" and
                    // a blank clock location, both ids are "s1" and the row reads "<name> ·
                    // Verified". With clock location "s2", it reads "Work: … · Clocked at: …".
                    Text(
                        if (clockLocationId != event.doc.storeId) {
                            "Work: $workStore · Clocked at: $clockLocation"
                        } else {
                            "$workStore · Verified"
                        },
                        color = Palette.secondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
