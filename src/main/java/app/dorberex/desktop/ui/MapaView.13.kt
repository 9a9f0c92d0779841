package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.C
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.MapaCuenta
import app.dorberex.protocol.MapaCuota

fun filaColor(tono: String?): Color {
    return when (tono) {
        "permiso" -> C.coral
        "fin" -> C.muted
        else -> C.text
    }
}

/**
 * `agotado` is checked first, so an exhausted quota shows coral even when stale.
 */
fun cuotaColor(q: MapaCuota): Color {
    return when {
        q.agotado -> C.coral
        q.stale -> C.muted
        else -> C.text2
    }
}

private fun Modifier.elegidoSem(elegido: Boolean): Modifier {
    return semantics {
        selected = elegido
    }
}

fun cuentaColor(tono: String?): Color {
    return when (tono) {
        "agotada" -> C.coral
        "vieja" -> C.muted
        "sin-cuota" -> C.amber
        else -> C.text2
    }
}

/**
 * pct 80 with ventana "5h" gives " 80 % · 5h", and a null ventana gives " 80 %".
 */
fun cuotaCaja(q: MapaCuota): String = " ${q.pct} %${q.ventana?.let { " · $it" } ?: ""}"

@Composable
fun CuentasCaja(cuentas: List<MapaCuenta>, mas: Int = 0, alMedir: ((String, Boolean) -> Unit)? = null) {
    Column(Modifier.fillMaxWidth()) {
        // At most three accounts are drawn. `mas` is a separate count from the caller and is not
        // derived from this list.
        cuentas.take(3).forEach { c ->
            val f = EncargoMapa.cuenta(c)
            Column(
                Modifier.fillMaxWidth().height(22.dp).clearAndSetSemantics {
                    // The row is read as one item: account name and quota together
                    contentDescription = "${f.nombre} ${f.cuota}".trim()
                },
                verticalArrangement = Arrangement.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AgentIcon(c.agent, 13.dp, C.muted)
                    Spacer(Modifier.width(6.dp))
                    // The weighted name takes the width the quota leaves and ellipsizes. Each
                    // layout reports whether it overflowed under the key "nombre".
                    Text(
                        text = f.nombre,
                        modifier = Modifier.weight(1f),
                        style = T.meta.copy(color = C.muted),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        onTextLayout = { info: TextLayoutResult ->
                            alMedir?.invoke("nombre", info.didOverflowWidth)
                        }
                    )
                    // An empty quota is skipped, which gives the name the full row width.
                    if (f.cuota.isNotEmpty()) {
                        Text(
                            text = " ${f.cuota}",
                            style = T.meta.copy(color = cuentaColor(f.tono)),
                            maxLines = 1,
                            softWrap = false,
                            onTextLayout = { info: TextLayoutResult ->
                                alMedir?.invoke("cuota", info.didOverflowWidth)
                            }
                        )
                    }
                }
                // The bar is drawn only when a percentage exists. Its 19.dp start inset is the
                // 13.dp icon plus the 6.dp spacer, which lines the track up under the name.
                f.pct?.let { p ->
                    Box(
                        Modifier
                            .padding(start = 19.dp, top = 2.dp)
                            .fillMaxWidth()
                            .height(2.dp)
                            .clip(R.sm)
                            .background(C.border)
                    ) {
                        // The fill fraction is clamped, so 40 gives 0.4 of the track, while 150
                        // fills it fully and a negative value leaves it empty. A stale ("vieja")
                        // account uses the fainter colour here instead of its text colour.
                        Box(
                            Modifier
                                .fillMaxWidth(p.coerceIn(0, 100) / 100f)
                                .fillMaxHeight()
                                .background(if (f.tono == "vieja") C.faint else cuentaColor(f.tono))
                        )
                    }
                }
            }
        }
        if (mas > 0) {
            Text(
                text = EncargoMapa.mas(mas),
                modifier = Modifier.height(18.dp),
                style = T.meta.copy(
                    color = C.muted,
                    textDecoration = TextDecoration.Underline
                ),
                maxLines = 1
            )
        }
    }
}
