package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.Quotas
import kotlinx.coroutines.delay

/**
 * Las cuotas del servidor, cada una con el icono de su agente y su cifra: atenuada si es
 * antigua, en coral si está agotada.
 */
@Composable
fun QuotaSection(s: ServerState, clock: Long? = null, modifier: Modifier = Modifier) {
    // Sin `clock` la hora actual se refresca cada 30 s.
    var tick by remember { mutableStateOf(System.currentTimeMillis()) }
    if (clock == null) {
        // Keyed on Unit, the loop starts once and is cancelled when the section leaves
        // composition. When a clock is given, no loop runs and the time stays fixed.
        LaunchedEffect(Unit) {
            while (true) {
                delay(30_000)
                tick = System.currentTimeMillis()
            }
        }
    }
    val now = clock ?: tick
    val tzOffsetAt: (Long) -> Int = remember {
        { t -> java.util.TimeZone.getDefault().getOffset(t * 1000) }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        SectionTitle("Cuota")
        Quotas.sorted(s.quotas, now).forEach { q ->
            val v = Quotas.view(q, now, tzOffsetAt = tzOffsetAt)
            Row(
                Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                    // Screen readers also hear the staleness that sighted users see only as
                    // colour.
                    contentDescription = if (v.stale) "${q.agent}: ${v.text}. Cifra antigua, se refresca solo" else "${q.agent}: ${v.text}"
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                AgentIcon(q.agent, 15.dp, if (v.stale) C.muted else C.text2)
                Spacer(Modifier.width(8.dp))
                // An exhausted quota stays coral even when stale. Only the icon dims for
                // staleness.
                val color = when {
                    v.agotado -> C.coral
                    v.stale -> C.muted
                    else -> C.text
                }
                // Una sola línea, truncada por el final.
                Text(v.text, style = T.body.copy(color = color), maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            }
        }
    }
}
