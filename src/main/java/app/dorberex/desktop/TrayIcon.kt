/*
 * Draws the tray glyph as a Compose Painter: a rounded `>` chevron and `_` cursor, plus an
 * optional filled dot. Every coordinate and width is a fraction of the current draw size, so the
 * glyph scales to whatever size the tray requests.
 */
package app.dorberex.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

// Tray glyphs: a bespoke `>_` prompt; the "needs" variant adds a dot top-right.
// Drawn in black.
class TrayIcon(private val dot: Boolean) : Painter() {
    /**
     * At the nominal 64 size, the 0.11 stroke is about 7 px wide.
     */
    override val intrinsicSize = Size(64f, 64f)
    override fun DrawScope.onDraw() {
        val w = size.width
        val h = size.height
        val ink = Color.Black
        val stroke = Stroke(width = w * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // ">" chevron
        val chevron = Path().apply {
            // At 64 px, the chevron runs from (10.24, 17.92) to its tip at (26.88, 32) and back to
            // (10.24, 46.08).
            moveTo(w * 0.16f, h * 0.28f)
            lineTo(w * 0.42f, h * 0.50f)
            lineTo(w * 0.16f, h * 0.72f)
        }
        drawPath(chevron, ink, style = stroke)
        // "_" cursor
        drawLine(
            ink,
            Offset(w * 0.52f, h * 0.74f),
            Offset(w * 0.84f, h * 0.74f),
            strokeWidth = w * 0.11f,
            cap = StrokeCap.Round,
        )
        // On a square canvas, the dot spans about 0.67 to 0.93 across and 0.09 to 0.35 down, which
        // keeps it clear of the chevron and cursor.
        if (dot) {
            drawCircle(ink, radius = w * 0.13f, center = Offset(w * 0.80f, h * 0.22f))
        }
    }
    companion object {
        /**
         * Shared instances for the two states, so callers reuse one painter each.
         */
        val Calm = TrayIcon(false)
        val Needs = TrayIcon(true)
    }
}
