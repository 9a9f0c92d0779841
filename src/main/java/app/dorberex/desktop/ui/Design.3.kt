/*
 * Renders one small vector glyph inside a Compose Canvas, with every coordinate and stroke width
 * scaled from the canvas width so the glyph keeps its shape at any size.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.C

// Draws a single key symbol, picked by its character, on a square canvas.
@Composable private fun KeyGlyph(c: Char, color: Color, size: Dp = 11.dp) = Canvas(Modifier.size(size)) {
    // Only the width is read because Modifier.size makes the canvas square; s divides it into a
    // 16-unit grid, so an 11.dp glyph at density 1 gives s = 0.6875 and a 1.1-pixel stroke.
    val px = this.size.width; val s = px / 16f; val st = Stroke(1.6f * s, cap = StrokeCap.Round)
    // Any character not listed draws nothing. 's' and 'P' share the same diamond path, filled and
    // outlined respectively.
    when (c) {
      'C' -> drawCircle(color, radius = px * .37f, center = Offset(px * .5f, px * .5f), style = Stroke(1.5f * s))
      'a' -> drawCircle(color, px * .2f)
      's' -> drawPath(Path().apply { moveTo(px/2, 0f); lineTo(px, px/2); lineTo(px/2, px); lineTo(0f, px/2); close() }, color)
      'S' -> drawRect(color, Offset(px*.16f, px*.16f), Size(px*.68f, px*.68f), style = Stroke(1.5f*s))
      'P' -> drawPath(Path().apply { moveTo(px/2,0f); lineTo(px, px/2); lineTo(px/2, px); lineTo(0f, px/2); close() }, color, style = Stroke(1.5f*s))
      'R' -> drawLine(color, Offset(px*.5f,px*.3f), Offset(px*.5f,px*.7f), 2.2f*s, cap=StrokeCap.Round)
    }
    // Only 'R' also calls drawMines, after its vertical line, and it is the only use of st.
    if (c == 'R') drawMines(color, s, st)
}
