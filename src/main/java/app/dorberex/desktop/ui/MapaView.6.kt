package app.dorberex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaNodo
import app.dorberex.protocol.plural

@Composable
private fun MapaLienzo(state: AppState, m: Mapa, sel: String, onAlternar: (MapaNodo) -> Unit = { state.alternarMas(it) }, onSel: (String) -> Unit) {
    // Rebuilt only when m changes. If two nodes share a key, associateBy keeps the last one.
    val porKey = remember(m) { m.nodos.associateBy { it.key } }
    Box(Modifier.size(m.ancho.dp, m.alto.dp)) {
        // Columnas y, dentro, su título y sus cuentas.
        for (c in m.columnas) {
            val elegida = sel == c.key
            Box(
                Modifier.offset(c.x.dp, c.y.dp).size(c.w.dp, c.h.dp).clip(R.lg)
                    .background(C.panel).border(1.dp, C.border, R.lg)
            )
            Column(
                Modifier.offset((c.x + 12).dp, (c.y + 10).dp).size((c.w - 24).dp, (m.cabeza - 10 - 12).dp)
                    .clip(R.sm)
                    .then(if (elegida) Modifier.border(2.dp, C.green, R.sm) else Modifier)
                    .click(onClick = { onSel(c.key) }, label = c.name, focusable = false).padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                Box(Modifier.height(20.dp), contentAlignment = Alignment.CenterStart) {
                    Text(c.name, style = T.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (c.offline) Text("sin conexión", style = T.meta.copy(color = C.coral), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.height(22.dp))
                else if (c.cuentas.isNotEmpty()) CuentasCaja(c.cuentas, c.mas)
                else Text(plural(c.n, "sesión", "sesiones"), style = T.meta.copy(color = C.muted), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.height(22.dp))
            }
        }

        // Aristas sesión→lote, bajo las pastillas.
        Canvas(Modifier.size(m.ancho.dp, m.alto.dp)) {
            for (a in m.aristas) {
                // Only "lote" edges are drawn here. Every other arista type is skipped.
                if (a.tipo != "lote") continue
                val desde = Offset(a.x1.dp.toPx(), a.y1.dp.toPx())
                val hasta = Offset(a.x2.dp.toPx(), a.y2.dp.toPx())
                val path = Path().apply {
                    moveTo(desde.x, desde.y)
                    // Both control points are pushed m.gap horizontally, so the curve leaves and
                    // arrives level. For example, with desde.x=100, hasta.x=300 and gap=40, the
                    // controls sit at x=140 and x=260.
                    cubicTo(desde.x + m.gap.dp.toPx(), desde.y, hasta.x - m.gap.dp.toPx(), hasta.y, hasta.x, hasta.y)
                }
                drawPath(path, C.border, style = Stroke(1.3.dp.toPx()))
            }
        }

        // Nodes are drawn after the edges so they cover the line ends. Any tipo that is not listed
        // falls through to Pastilla.
        for (n in m.nodos) {
            val mod = Modifier.offset(n.x.dp, n.y.dp).size(n.w.dp, n.h.dp)
            when (n.tipo) {
                "sesion" -> NodoSesion(n, sel == n.key, mod) { onSel(n.key) }
                "lote" -> NodoLote(n, sel == n.key, mod) { onSel(n.key) }
                "mas" -> NodoMas(n, sel == n.key, mod) { onAlternar(n) }
                else -> Pastilla(n, sel == n.key, mod) { onSel(n.key) }
            }
        }

        // Marcos de Permiso firmado, con su origen, destinos y estado.
        for (x in m.marcos) {
            val elegido = sel == x.key
            // If de matches no node, the origin shows as an empty string.
            val origen = porKey[x.de]?.label ?: ""
            Row(
                Modifier.offset(x.x.dp, x.y.dp).size(x.w.dp, x.h.dp).clip(R.md)
                    .drawBehind {
                        // A selected frame gets a 2dp dashed border and an unselected one gets
                        // 1dp. The frame is drawn behind the content, so it is not clipped by the
                        // padding.
                        val t = if (elegido) 2.dp.toPx() else 1.dp.toPx()
                        drawRoundRect(
                            if (elegido) C.green else C.border,
                            cornerRadius = CornerRadius(4.dp.toPx()),
                            style = Stroke(
                                width = t,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
                            )
                        )
                    }
                    .click(onClick = { onSel(x.key) }, label = "Permiso firmado de $origen", focusable = false).padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Permiso firmado", style = T.headline, maxLines = 1)
                Text(
                    " · $origen → ${plural(x.destinos, "destino", "destinos")} · ",
                    style = T.callout.copy(color = C.text2), maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Consumo y vencimiento del permiso.
                val usado = x.used; val cupo = x.max
                // The time uses the timezone offset at exp, not the current offset. When the
                // permit is not vigente, any estado other than revoked or expired reads "sin
                // cupo".
                val vence = if (x.vigente) "hasta " + EncargoApp.hhmm(x.exp, state.tzOffset(x.exp))
                    else when (x.estado) { "revoked" -> "cortado"; "expired" -> "venció"; else -> "sin cupo" }
                Text("$usado de $cupo pedidos · $vence", style = T.meta.copy(color = C.text2), maxLines = 1)
                Spacer(Modifier.weight(1f))
                if (x.vigente) {
                    // Parar todo: selecciona el marco y deja su clave en state.mapaParar.
                    Text(
                        "Parar todo",
                        Modifier.click(onClick = { onSel(x.key); state.mapaParar = x.key }, label = "Parar todo", focusable = false)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        style = T.callout.copy(color = C.coral)
                    )
                }
            }
        }
    }
}
