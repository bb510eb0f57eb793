/*
 * Renders a correction request as a padded column: a row with the requested punch type and a
 * coloured status, then the claimed time and, when present, the reason.
 */
package ca.brinevan.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One correction request: the punch asked for, its claimed time, status and reason. */
@Composable
fun CorrectionRequestContent(request: CorrectionRequest) {
    val doc = request.doc
    Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // SpaceBetween pushes the status to the row's far end.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            // Like EventItem, any type other than "in" reads as Clock out.
            Text(if (doc.type == "in") "Clock in" else "Clock out", fontWeight = FontWeight.Bold)
            // Label and colour come from matching branches, so any status other than approved or
            // rejected, including blank, shows amber Pending review.
            Text(
                when (doc.status) {
                    "approved" -> "Approved"
                    "rejected" -> "Rejected"
                    else -> "Pending review"
                },
                color = when (doc.status) {
                    "approved" -> Palette.green
                    "rejected" -> MaterialTheme.colorScheme.error
                    else -> Palette.amber
                },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The claimed time is shown as stored, with no reformatting.
        Text("Claimed time: ${doc.claimedLocalTime}", style = MaterialTheme.typography.bodyMedium)
        // A blank reason adds no line at all.
        if (doc.reason.isNotBlank()) {
            Text(doc.reason, color = Palette.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
