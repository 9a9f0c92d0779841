package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.protocol.ResAlert

/** Draws the sparkline: a baseline, an optional dashed threshold line, the filled area and the line itself. */
private fun DrawScope.sparklineCanvas(threshold: Double?, points: List<Pair<Long, Double>>, color: Color, end: Long, window: Long) {
    val w = size.width
    val h = size.height
    // Maps the window start to 0 and `end` to `w`; with end=1000, window=100 and at=950, x is
    // w*0.5.
    fun x(at: Long): Float = w * ((at - (end - window)).toFloat() / window.toFloat())
    // Values are expected in 0..1, 0 at the bottom; with h=40, v=0.25 gives y=30.
    fun y(v: Double): Float = h - h * v.toFloat()
    // Offsetting by half the 1px stroke keeps the baseline fully inside the canvas.
    drawLine(
        color = C.border,
        start = Offset(0f, h - 0.5f),
        end = Offset(w, h - 0.5f),
        strokeWidth = 1f,
    )
    if (threshold != null) {
        drawLine(
            color = C.faint,
            start = Offset(0f, y(threshold)),
            end = Offset(w, y(threshold)),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
        )
    }
    // Only points inside the visible time window, oldest first.
    val pts = points.filter { it.first >= end - window }.sortedBy { it.first }
    // A single point cannot form a line, so only the baseline and threshold appear.
    if (pts.size < 2) return
    val line = Path().apply {
        pts.forEachIndexed { i, (at, v) ->
            if (i == 0) moveTo(x(at), y(v)) else lineTo(x(at), y(v))
        }
    }
    // The line closed down to the bottom edge, used for the translucent fill.
    val area = Path().apply {
        addPath(line)
        // Dropping to the bottom under the last and first points keeps the fill within the data's
        // time range.
        lineTo(x(pts.last().first), h)
        lineTo(x(pts.first().first), h)
        close()
    }
    // The fill goes first so the stroke is painted over it.
    drawPath(area, color.copy(alpha = 0.1f))
    drawPath(line, color, style = Stroke(
        width = 2.dp.toPx(),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    ))
}

/** Accent stripe along the left edge of a resource card. */
private fun DrawScope.drawAlertAccent() {
    drawRect(C.coral, Offset.Zero, Size(3.dp.toPx(), size.height))
}

@Composable
private fun ResourceCardViewButton(state: AppState, s: ServerState) {
    Btn("Ver procesos", { state.showServer(s) }, BtnKind.Ghost, BtnSize.Sm)
}

@Composable
private fun ResourceCardActions(canInterrupt: Boolean, state: AppState, session: Session?, a: ResAlert, agentId: String) {
    if (canInterrupt) {
        // Callers must pass a non-null session whenever canInterrupt is true, or the click throws.
        Btn("Interrumpir", { state.interrupt(session!!) }, BtnKind.Secondary, BtnSize.Sm, "⌘.", KbdTone.Muted)
        Spacer(Modifier.width(8.dp))
    }
    val g = a.group
    val p = a.proc
    if (g != null && p != null && state.canKill(g)) {
        Btn("Terminar " + p.label, { state.askKill(agentId, g, p) }, BtnKind.Destructive, BtnSize.Sm)
    }
}
