package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.Resources
import app.dorberex.protocol.ServerStats

// Lists resource consumers: a header row, one row per group sorted by memory,
// and a summary row for the rest of the system.
@Composable
private fun ConsumersList(state: AppState, s: ServerState, st: ServerStats) {
    val groups = Resources.byMemory(st)
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(
            Modifier.fillMaxWidth().height(Sz.section),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle("Qué consume", modifier = Modifier.weight(1f))
            // The 56 dp CPU and 72 dp RAM widths are repeated in the summary row below, so the
            // figures line up under these headings. Change them in both places together.
            Text(
                "CPU", Modifier.width(56.dp), style = T.section, textAlign = TextAlign.End,
            )
            Text(
                "RAM", Modifier.width(72.dp), style = T.section, textAlign = TextAlign.End,
            )
            // The 96 dp trailing gap is also repeated in the summary row. Both rows must keep the
            // same total width for the CPU and RAM columns to stay aligned.
            Spacer(Modifier.width(96.dp))
        }
        // With no groups, only this message appears. The header and the summary row are still
        // drawn.
        if (groups.isEmpty()) {
            Text("No hay sesiones ni shells corriendo en ${s.saved.name}.", style = T.callout)
        }
        groups.forEach { g -> ConsumerRow(state, s, st, g) }
        Row(
            Modifier.fillMaxWidth().height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(26.dp))
            Text(
                "El resto del sistema",
                Modifier.weight(1f), style = T.body.copy(color = C.muted),
            )
            Text(
                Resources.pct(st.othersCpu), Modifier.width(56.dp), style = T.meta,
                textAlign = TextAlign.End,
            )
            Text(
                Resources.bytes(st.othersRss), Modifier.width(72.dp), style = T.meta,
                textAlign = TextAlign.End,
            )
            Spacer(Modifier.width(96.dp))
        }
    }
}
