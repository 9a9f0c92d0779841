package app.dorberex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.C

/**
 * Thin rounded percentage bar: a raised full-width track with a [color] fill
 * covering [pct] percent (clamped to 0-100).
 */
@Composable
fun Bar(pct: Double, color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(R.full)
            .background(C.raised)
    ) {
        // Example: a pct of 150 fills the whole track, and a negative pct leaves it empty.
        Box(
            modifier = Modifier
                .fillMaxWidth((pct / 100.0).coerceIn(0.0, 1.0).toFloat())
                .height(4.dp)
                .clip(R.full)
                .background(color)
        )
    }
}

/**
 * Line sparkline with an optional horizontal [threshold] line.
 * [end] is the latest sample's timestamp — the end of the fixed [window]
 * span; the newest point is anchored at the right edge and older points
 * extend left (x positioned along [window]).
 */
@Composable
fun Sparkline(
    points: List<Pair<Long, Double>>,
    end: Long,
    window: Long,
    threshold: Double?,
    color: Color,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height; val pad = 2.dp.toPx()
        // Fewer than two points or a non-positive window draws nothing, not even the threshold
        // line. The window check also keeps xAt from dividing by zero. Example: with end 100000,
        // window 60000 and pad 2 on a 204px canvas, t 70000 sits halfway, so x = 2 + 0.5 * 200 =
        // 102.
        if (points.size >= 2 && window > 0) {
            // x by timestamp fraction into the window: the newest point
            // (t == end) lands on the right edge, older ones trail left.
            // Y spans a fixed 0-100 % range, top = 100, so the threshold
            // line stays at an absolute height.
            fun xAt(t: Long) = pad + (t - (end - window)).toFloat() / window * (w - 2 * pad)
            // Example: 75 % on a 104px-high canvas gives y = 2 + 0.25 * 100 = 27.
            fun yOf(t: Double) = pad + (1 - (t / 100).coerceIn(0.0, 1.0).toFloat()) * (h - 2 * pad)
            val line = Path().apply {
                moveTo(xAt(points.first().first).coerceAtLeast(pad), yOf(points.first().second))
                // A timestamp past end is clamped to the right padding and stays on the canvas.
                for (p in points) lineTo(xAt(p.first).coerceAtMost(w - pad), yOf(p.second))
            }
            // The threshold line is drawn before the path so the sparkline sits on top. It spans
            // the full width and ignores the padding.
            threshold?.let { drawLine(C.amber.copy(alpha = 0.4f), Offset(0f, yOf(it)), Offset(w, yOf(it)), strokeWidth = 1f) }
            drawPath(
                line,
                color = color,
                style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}
