package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.protocol.ResGroup
import app.dorberex.protocol.Resources
import app.dorberex.protocol.ServerStats
import app.dorberex.protocol.plural

// _________ Tabla de consumidores

@Composable
private fun ConsumerRow(state: AppState, s: ServerState, st: ServerStats, g: ResGroup) {
    val agentId = s.saved.agentId
    // Heavy means the group's resident memory is at least a tenth of the server's total, so with a
    // total of 16 GiB the threshold is 1.6 GiB. Only then is the memory figure drawn brighter and
    // semi-bold.
    val heavy = g.rss >= 0.1 * st.mem.total
    Column(Modifier.fillMaxWidth()) {
        HRule()
        Row(
            click(Modifier.fillMaxWidth().heightIn(min = 36.dp), {
                if (g.isShell) {
                    // Shells are matched by agent and name. If no open shell matches, the click
                    // does nothing.
                    state.shells.firstOrNull { it.agentId == agentId && it.name == g.name }?.let { state.selectShell(it) }
                } else {
                    // A null result from sessionOf leaves the selection unchanged.
                    state.sessionOf(agentId, g)?.let { state.select(it) }
                }
            }, shape = R.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 26dp width matches the indent passed to ProcRow, so the child row lines up
            // under the title.
            Box(Modifier.width(26.dp), contentAlignment = Alignment.CenterStart) {
                if (g.isShell) Ico(Icons.terminal, C.muted, 15.dp)
                else AgentIcon(g.agent ?: "claude", 15.dp)
            }
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(state.groupTitle(agentId, g), Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = if (g.isShell) T.shellTitle else T.rowTitle)
                Text(" · ${plural(g.procs, "proceso", "procesos")}", maxLines = 1, style = T.meta)
            }
            Text(Resources.pct(g.cpu), Modifier.width(56.dp), textAlign = TextAlign.End,
                style = T.meta.copy(color = C.text2))
            Text(Resources.bytes(g.rss), Modifier.width(72.dp), textAlign = TextAlign.End,
                style = T.meta.copy(color = if (heavy) C.text else C.text2,
                    fontWeight = if (heavy) FontWeight(600) else FontWeight.Normal))
            Spacer(Modifier.width(96.dp))
        }
        // Only the first of the top processes is shown, and an empty list adds no child row.
        g.top.firstOrNull()?.let { p -> ProcRow(state, agentId, g, p, indent = 26.dp) }
    }
}
