package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoGrant
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickGate

// One row of the quick sheet: the label takes the free width, the content follows it.
@Composable
private fun Line(label: String, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 30.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), style = T.body)
        content()
    }
}

// Sends the quick sheet: reuses an existing grant when there is one, otherwise builds
// the kickoff text and starts a new request. The sheet closes once the call succeeds.
private fun quickSheetSend(
    ready: Boolean,
    state: AppState,
    reuse: EncargoGrant?,
    s: Session,
    target: Session?,
    delimiter: String,
    inicio: Boolean,
    gate: QuickGate,
    pedido: MutableState<String>,
    limits: MutableState<EncargoForm>,
) {
    // Nothing is sent while not ready or while a quick call is still running, so repeated taps
    // can't start a second request.
    if (ready && !state.quickBusy) {
        if (reuse != null) {
            // Both branches assume target is non-null whenever the send goes ahead; a null target
            // throws here.
            state.quickAgain(s, target!!, reuse.hash, pedido.value, delimiter) { ok ->
                if (ok) state.quickFor = null
            }
        } else {
            // horas is converted to milliseconds and added to now: 2 hours gives now + 7_200_000.
            // The Long literal keeps the product from overflowing Int.
            val t = System.currentTimeMillis() + limits.value.horas * 3_600_000L
            // Only the first element of the kickoff result is kept, as the text passed on to
            // quickSend.
            val shown = EncargoQuick.sheetKickoff(
                inicio, target!!.id, target.agent, target.title, target.name, target.project,
                pedido.value, t, state.tzOffset(t), limits.value.max, delimiter, s.agent
            ).first
            state.quickSend(
                s, target, pedido.value, limits.value, delimiter, gate == QuickGate.Recibir, shown
            ) { ok ->
                if (ok) state.quickFor = null
            }
        }
    }
}
