package app.dorberex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

/** A hollow circle with a diagonal slash. */
@Composable
fun OfflineGlyph(modifier: Modifier = Modifier, size: Dp = 12.dp, color: Color) {
    Canvas(modifier.size(size)) {
        // One design unit is a twelfth of the width, so the default 12.dp gives 1 dp per unit.
        // Radius 4.5 plus half the 1.5 stroke reaches 5.25, which stays inside the 6-unit
        // half-width.
        val u = this.size.width / 12f
        val c = Offset(this.size.width / 2, this.size.height / 2)
        drawCircle(
            color,
            radius = 4.5f * u,
            center = c,
            style = Stroke(1.5f * u),
        )
        // The slash ends sit on the circle at 45°: d = r·cos 45° ≈ 4.5 × 0.7071 ≈ 3.18 units. So
        // the slash runs from lower-left to upper-right and ends exactly at the ring's centre
        // line.
        val d = 4.5f * u * 0.7071f
        drawLine(
            color,
            Offset(c.x - d, c.y + d),
            Offset(c.x + d, c.y - d),
            strokeWidth = 1.5f * u,
        )
    }
}

/** An outlined circle, hollow (amber). */
@Composable
fun PendingGlyph(modifier: Modifier = Modifier, size: Dp = 12.dp) {
    Canvas(modifier.size(size)) {
        val u = this.size.width / 12f
        drawCircle(
            C.amber,
            radius = 4.5f * u,
            center = Offset(this.size.width / 2, this.size.height / 2),
            style = Stroke(1.5f * u),
        )
    }
}

/** Vector glyph for a keyboard key symbol ("⌥", "⌃", …), drawn as outlined
 *  strokes; other characters draw nothing. Glyphs live in a 12×12 design box
 *  scaled to `size`. */
@Composable
private fun KeyGlyph(
    char: Char,
    color: Color,
    size: Dp = 12.dp,
) {
    Canvas(Modifier.size(size)) {
        val u = this.size.width / 12f
        // Round caps and joins soften the open ends and corners at small sizes.
        val st = Stroke(
            width = 1.25f * u,
            cap = StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round,
        )
        // Each call builds a fresh Path and draws it with the shared stroke. The Command glyph can
        // therefore mix one path with separate circles.
        fun Path_(block: Path.() -> Unit) = drawPath(Path().apply(block), color, style = st)
        when (char) {
            '⌥' -> Path_ { // Option: base stroke + top-right bar
                moveTo(1.5f * u, 3.5f * u); lineTo(4.5f * u, 3.5f * u)
                lineTo(7.5f * u, 8.5f * u); lineTo(10.5f * u, 8.5f * u)
                // Starting a new subpath keeps the top-right bar detached from the base stroke.
                moveTo(7f * u, 3.5f * u); lineTo(10.5f * u, 3.5f * u)
            }
            '⌃' -> Path_ { // Control: caret
                moveTo(2.5f * u, 7f * u); lineTo(6f * u, 3.5f * u); lineTo(9.5f * u, 7f * u)
            }
            '⇧' -> Path_ { // Shift: arrow
                moveTo(6f * u, 2f * u); lineTo(10.5f * u, 6.5f * u); lineTo(8f * u, 6.5f * u)
                lineTo(8f * u, 10f * u); lineTo(4f * u, 10f * u); lineTo(4f * u, 6.5f * u)
                // Closing returns to the tip at (6, 2), completing the arrow outline.
                lineTo(1.5f * u, 6.5f * u); close()
            }
            '↩' -> Path_ { // Return/Enter
                moveTo(10f * u, 2.5f * u); lineTo(10f * u, 7.5f * u); lineTo(2.5f * u, 7.5f * u)
                moveTo(5f * u, 5f * u); lineTo(2.5f * u, 7.5f * u); lineTo(5f * u, 10f * u)
            }
            '⌫' -> Path_ { // Delete: tag with ×
                moveTo(4f * u, 2.5f * u); lineTo(10.5f * u, 2.5f * u); lineTo(10.5f * u, 9.5f * u)
                lineTo(4f * u, 9.5f * u); lineTo(1f * u, 6f * u); close()
                moveTo(5.5f * u, 4.5f * u); lineTo(8.5f * u, 7.5f * u)
                moveTo(8.5f * u, 4.5f * u); lineTo(5.5f * u, 7.5f * u)
            }
            '⇥' -> Path_ { // Tab: arrow to a bar
                moveTo(1.5f * u, 6f * u); lineTo(9f * u, 6f * u)
                moveTo(6f * u, 3f * u); lineTo(9f * u, 6f * u); lineTo(6f * u, 9f * u)
                moveTo(10.5f * u, 2.5f * u); lineTo(10.5f * u, 9.5f * u)
            }
            '↑' -> Path_ {
                moveTo(6f * u, 10f * u); lineTo(6f * u, 2f * u)
                moveTo(2.5f * u, 5.5f * u); lineTo(6f * u, 2f * u); lineTo(9.5f * u, 5.5f * u)
            }
            '↓' -> Path_ {
                moveTo(6f * u, 2f * u); lineTo(6f * u, 10f * u)
                moveTo(2.5f * u, 6.5f * u); lineTo(6f * u, 10f * u); lineTo(9.5f * u, 6.5f * u)
            }
            '←' -> Path_ {
                moveTo(10f * u, 6f * u); lineTo(2f * u, 6f * u)
                moveTo(5.5f * u, 2.5f * u); lineTo(2f * u, 6f * u); lineTo(5.5f * u, 9.5f * u)
            }
            '→' -> Path_ {
                moveTo(2f * u, 6f * u); lineTo(10f * u, 6f * u)
                moveTo(6.5f * u, 2.5f * u); lineTo(10f * u, 6f * u); lineTo(6.5f * u, 9.5f * u)
            }
            '⌘' -> { // Command: center square with four corner loops
                Path_ { // center square
                    moveTo(4.5f * u, 4.5f * u); lineTo(7.5f * u, 4.5f * u)
                    lineTo(7.5f * u, 7.5f * u); lineTo(4.5f * u, 7.5f * u); close()
                }
                // four corner loops (outward from the center square)
                listOf(4.5f to 4.5f, 7.5f to 4.5f, 7.5f to 7.5f, 4.5f to 7.5f).forEach { (cx, cy) ->
                    val ox = if (cx < 6f) -1 else 1; val oy = if (cy < 6f) -1 else 1
                    // Each loop centre sits 1.5 units outward diagonally from its square corner,
                    // e.g. (4.5, 4.5) → (3, 3). With radius 1.5 the loop is tangent to both square
                    // sides extended past that corner.
                    drawCircle(color, radius = 1.5f * u,
                        center = Offset((cx + ox * 1.5f) * u, (cy + oy * 1.5f) * u), style = st)
                }
            }
        }
    }
}
