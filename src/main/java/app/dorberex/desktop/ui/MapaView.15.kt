package app.dorberex.desktop.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaCuentaFila

/** Dibuja las aristas, un `Path` por arista. Las de subagente van grises y
 *  punteadas, sin punta de flecha; las demas llevan punta en el ultimo punto.
 *  Los puntos vienen en dp y se pasan a px para el Canvas. */
private fun DrawScope.drawAristas(m: Mapa) {
    for (a in m.aristas) {
        // With fewer than two points there is no line to draw, and the arrow head needs a
        // second-to-last point.
        if (a.puntos.size < 2) continue
        val dense = a.tipo == "subagente"
        val stroke = if (dense) C.faint
                     else if (a.tono == "fin") C.muted else C.green
        val path = Path()
        // Each point is converted from dp to px on its own; the first one starts the path.
        a.puntos.forEachIndexed { i, (x, y) ->
            if (i == 0) path.moveTo(x.dp.toPx(), y.dp.toPx())
            else path.lineTo(x.dp.toPx(), y.dp.toPx())
        }
        drawPath(
            path, stroke,
            style = Stroke(2.dp.toPx(), cap = StrokeCap.Round,
                join = StrokeJoin.Round,
                pathEffect = if (dense) PathEffect.dashPathEffect(
                    floatArrayOf(3.dp.toPx(), 4.dp.toPx())) else null),
        )
        if (!dense) {
            // Punta de flecha: triangulo en el ultimo punto, orientado segun el penultimo.
            val (px, py) = a.puntos[a.puntos.size - 2]
            val (tx, ty) = a.puntos.last()
            // Math.signum keeps only the direction of the last segment, not its length, so the
            // head is always 7dp long on a straight segment. If the last two points coincide, both
            // signs are 0 and the triangle collapses onto the tip.
            val dx = Math.signum((tx - px).toFloat())
            val dy = Math.signum((ty - py).toFloat())
            val tip = Offset(tx.dp.toPx(), ty.dp.toPx())
            val len = 7.dp.toPx(); val wid = 4.5f.dp.toPx()
            val base = Offset(tip.x - dx * len, tip.y - dy * len)
            val arrow = Path().apply {
                moveTo(tip.x, tip.y)
                // (-dy, dx) is perpendicular to the segment, so the two wings sit 4.5dp on each
                // side of the base. For a segment going down (dx=0, dy=1), the base is 7dp above
                // the tip and the wings are at base.x ∓ 4.5dp.
                lineTo(base.x - dy * wid, base.y + dx * wid)
                lineTo(base.x + dy * wid, base.y - dx * wid)
                close()
            }
            drawPath(arrow, stroke)
        }
    }
}

/** Borde de los nodos canvas: discontinuo, o solido si esta elegido. */
private fun DrawScope.drawBordeNodo(elegido: Boolean) {
    val c = if (elegido) C.green else C.border2
    drawRoundRect(
        color = c,
        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
        style = Stroke(width = (if (elegido) 2 else 1).dp.toPx(),
            pathEffect = if (elegido) null else PathEffect.dashPathEffect(
                floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
    )
}

/** Borde del selector "mas" (variante de la caja del nodo). */
private fun DrawScope.drawMasBorde(elegido: Boolean) {
    val c = if (elegido) C.green else C.border2
    drawRoundRect(
        color = c,
        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
        style = Stroke(width = (if (elegido) 2 else 1).dp.toPx(),
            pathEffect = if (elegido) null else
                PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()))),
    )
}

/** Selecciona un nodo del grafico y limpia la nota de aviso. */
private fun selectMapaKey(s: AppState, k: String) {
    s.mapaSel = k
    s.mapaNote = null
}

/** Region viva del panel del mapa: se anuncia al cambiar. */
private fun cortesSem(): SemanticsPropertyReceiver.() -> Unit =
    { liveRegion = LiveRegionMode.Polite }

/** Encabezado del detalle: region viva que se anuncia al cambiar. */
private fun encabezadoSem(): SemanticsPropertyReceiver.() -> Unit =
    {
        heading()
        liveRegion = LiveRegionMode.Polite
    }

/** La fila elegida se marca como seleccionada y dicta "elegido" como estado. */
private fun SemanticsPropertyReceiver.applyElegido(sel: Boolean) {
    selected = sel
    // stateDescription is only set when the row is selected; otherwise it is left untouched.
    if (sel) stateDescription = "elegido"
}

/** La fila se lee entera ("voz"). */
private fun SemanticsPropertyReceiver.applyVoz(f: MapaCuentaFila) {
    contentDescription = f.voz
}

/** Avisa al medidor si el texto de la cuenta se desborda. */
private fun medirCuenta(on: ((String, Boolean) -> Unit)?, r: TextLayoutResult) {
    // With no listener nothing is reported; the key tells the listener which text overflowed.
    on?.invoke("cuenta", r.hasVisualOverflow)
}

/** Avisa al medidor si el texto de la cuota se desborda. */
private fun medirCuota(on: ((String, Boolean) -> Unit)?, r: TextLayoutResult) {
    on?.invoke("cuota", r.hasVisualOverflow)
}
