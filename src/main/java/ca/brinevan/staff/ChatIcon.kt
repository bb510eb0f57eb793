/*
 * Draws one of three icons on a 24-unit grid scaled to the canvas, tinted and labelled for
 * accessibility services.
 */
package ca.brinevan.staff

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A 24 dp line icon drawn in place: "back" (chevron), "more" (three dots) or "send" (arrow). */
@Composable
fun ChatIcon(name: String, contentDescription: String, tint: Color = LocalContentColor.current) {
    // Semantics carries the description, since the Canvas shows no text of its own.
    Canvas(Modifier.size(24.dp).semantics { this.contentDescription = contentDescription }) {
        // One grid unit: a 24 dp canvas at density 2 is 48 px, so u is 2.
        val u = size.minDimension / 24f
        val stroke = Stroke(width = 2f * u, cap = StrokeCap.Round)
        // Back is stroked, send is filled because it passes no style, and any other name draws
        // nothing.
        when (name) {
            "back" -> drawPath(Path().apply { moveTo(15f * u, 5f * u); lineTo(8f * u, 12f * u); lineTo(15f * u, 19f * u) }, tint, style = stroke)
            "more" -> listOf(5f, 12f, 19f).forEach { drawCircle(tint, 2f * u, Offset(12f * u, it * u)) }
            "send" -> drawPath(Path().apply { moveTo(4f * u, 4f * u); lineTo(21f * u, 12f * u); lineTo(4f * u, 20f * u); lineTo(7f * u, 12f * u); close() }, tint)
        }
    }
}
