/*
 * Builds the app's Material 3 light theme from Palette colours and draws small module icons on a
 * Canvas. StaffTheme sets colours, typography and shapes and passes them to MaterialTheme, so any
 * composable in `content` reads them. StaffGlyph draws a tinted rounded badge, then picks a line
 * drawing by the `type` string, all on a 24-unit grid.
 */
package ca.brinevan.staff

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun StaffTheme(content: @Composable () -> Unit) {
    // Surface and surfaceTint are both the card colour, so Material's tonal elevation tints an
    // elevated surface with its own colour and its hue does not shift.
    val colorScheme = lightColorScheme(
        primary = Palette.accent,
        onPrimary = Color.White,
        primaryContainer = Palette.accentSoft,
        onPrimaryContainer = Palette.ink,
        secondary = Palette.secondary,
        secondaryContainer = Palette.accentSoft,
        onSecondaryContainer = Palette.accent,
        background = Palette.canvas,
        onBackground = Palette.ink,
        surface = Palette.card,
        onSurface = Palette.ink,
        surfaceVariant = Color(0xFFEFEFF1),
        onSurfaceVariant = Palette.secondary,
        surfaceTint = Palette.card,
        error = Color(0xFFB42332),
        outline = Color(0xFF909098),
        outlineVariant = Palette.line
    )

    val baseline = Typography()
    // Only the weights of three heading styles change; sizes and the other styles keep the
    // Material defaults.
    val typography = baseline.copy(
        headlineMedium = baseline.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
        titleLarge = baseline.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = baseline.titleMedium.copy(fontWeight = FontWeight.SemiBold)
    )

    // Extra-small and extra-large shapes are not passed, so they keep the library defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(20.dp)
        ),
        content = content
    )
}

@Composable
fun StaffGlyph(type: String, selected: Boolean = false) {
    val color = Palette.module(type)
    Canvas(modifier = Modifier.size(24.dp)) {
        // Maps the 24-unit design grid to pixels: at 24dp and density 2 the width is 48px, s = 2,
        // and grid point 12 lands on 24px, the centre.
        val s = size.width / 24f
        val stroke = Stroke(width = 1.9f * s)
        // Badge
        drawRoundRect(color = Palette.moduleSoft(type), cornerRadius = CornerRadius(7f * s))
        // A type that matches no branch gets only the badge background.
        when (type) {
            "shifts" -> {
                // Calendar body spans grid x 3–21 and y 5–21, with the header line at y 10. The
                // two pegs run from y 3 to 7, so they stick out above the top edge.
                drawRoundRect(color = color, topLeft = Offset(3 * s, 5 * s), size = Size(18 * s, 16 * s), cornerRadius = CornerRadius(3 * s), style = stroke)
                drawLine(color, Offset(3 * s, 10 * s), Offset(21 * s, 10 * s), 1.9f * s)
                drawLine(color, Offset(8 * s, 3 * s), Offset(8 * s, 7 * s), 1.9f * s, cap=StrokeCap.Round)
                drawLine(color, Offset(16 * s, 3 * s), Offset(16 * s, 7 * s), 1.9f * s, cap=StrokeCap.Round)
                drawCircle(color, 1.3f * s, Offset(8 * s, 15 * s))
                drawCircle(color, 1.3f * s, Offset(15 * s, 15 * s))
            }
            "me" -> {
                drawCircle(color, 4 * s, Offset(12 * s, 8 * s), style = stroke)
                // Angles run clockwise from the +x axis with y pointing down, so 200° to 340° is
                // the upper part of the 16×11 oval under the head.
                drawArc(color, startAngle = 200f, sweepAngle = 140f, useCenter = false, topLeft = Offset(4 * s, 12 * s), size = Size(16 * s, 11 * s), style = Stroke(1.9f * s, cap = StrokeCap.Round))
            }
            "chat" -> {
                drawRoundRect(color, topLeft = Offset(3 * s, 4 * s), size = Size(18 * s, 14 * s), cornerRadius = CornerRadius(4 * s), style = stroke)
                // Tail runs from the bubble's bottom edge at y 18 down and left to (7, 20).
                drawLine(color, Offset(7 * s, 20 * s), Offset(12 * s, 18 * s), 1.9f * s, cap = StrokeCap.Round)
                // Each triple holds the dot's x, its colour and its radius. These three dots use
                // fixed colours, not the module colour.
                listOf(Triple(8f, Palette.accent, 1.1f), Triple(12f, Palette.green, 1.1f), Triple(16f, Palette.amber, 1.1f)).forEach { t ->
                    drawCircle(t.second, t.third * s, Offset(t.first * s, 11 * s))
                }
            }
            "clock" -> {
                drawCircle(color, 9 * s, Offset(12 * s, 12 * s), style = stroke)
                drawLine(color, Offset(12 * s, 7 * s), Offset(12 * s, 12 * s), 1.9f * s, cap = StrokeCap.Round)
                // The second hand is amber and runs from the centre to (16, 14).
                drawLine(Palette.amber, Offset(12 * s, 12 * s), Offset(16 * s, 14 * s), 1.9f * s, cap = StrokeCap.Round)
            }
            "tools" -> {
                val pal = listOf(Palette.accent, Palette.amber, Palette.green, Palette.purple)
                // ix picks the row and iy the column, so ix = 1, iy = 0 uses pal[2] (green) at (4,
                // 13). The 7-unit squares start at 4 and 13, leaving a 2-unit gap.
                for (ix in 0..1) for (iy in 0..1) {
                    drawRoundRect(pal[ix*2+iy], topLeft = Offset((4 + iy*9) * s, (4 + ix*9) * s), size = Size(7*s, 7*s), cornerRadius = CornerRadius(1.5f*s), style = stroke)
                }
            }
        }
    }
}
