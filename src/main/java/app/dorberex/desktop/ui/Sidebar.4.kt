package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.Action
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.Team

// The rail composable: org button, "now" button, view filters and server toggles,
// with the team and help entries pushed to the bottom in org context.
@Composable
private fun Rail(state: AppState, needs: Int, all: Int) {
    val p = state.prefs
    Column(
        Modifier.fillMaxSize().padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no org view, the rail is labelled "Personal".
        val org = state.orgView?.name ?: "Personal"
        val pendingElsewhere = state.pendingElsewhere().isNotEmpty()
        RailBtn(tip = org,
            key = null,
            selected = false,
            dot = if (pendingElsewhere) C.coral else null,
            onClick = { state.updatePrefs { it.copy(org = AppState.PERSONAL, servers = emptySet()) } }) {
            // The first two letters of the org name, upper-cased, form the label: "Personal" gives
            // "PE", and a one-letter name gives one letter.
            Text(org.take(2).uppercase(), fontFamily = FontFamily.Monospace, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        RailBtn(tip = "Ahora",
            key = "\u23181",
            selected = state.shown == null,
            dot = if (needs > 0) C.coral else null,
            onClick = { run(state, Action.Now) }) { Icons.attn(11) }
        Spacer(Modifier.height(6.dp))
        for ((i, viewInfo) in listOf(
            Triple("all", "Todas", Icons.all), Triple("working", "Trabajando", Icons.working),
            Triple("pinned", "Fijadas", Icons.star), Triple("shells", "Shells", Icons.shell),
        ).withIndex()) {
            // Only the id and tooltip are taken from each triple; the icon is picked below by id.
            val (vid, tip) = viewInfo
            // Shortcuts follow list order, ⌥⌘1 to ⌥⌘4, so reordering the list reassigns them.
            RailBtn(tip = tip, key = "\u2325\u2318${i + 1}", selected = p.view == vid, onClick = { state.updatePrefs { p0 -> p0.copy(view = vid) } }) {
                when (vid) {
                    "all" -> Icons.all(11)
                    "working" -> Icons.working(11, if (p.view == "working") C.green else C.faint)
                    "pinned" -> Icons.star(11, filled = p.view == "pinned")
                    else -> Icons.shell(11)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        HRule(Modifier.width(32.dp))
        Spacer(Modifier.height(6.dp))
        for (s in state.orgServers()) {
            // Clicking removes the server's agentId from the selection when it was on at
            // composition, otherwise adds it.
            val on = s.saved.agentId in p.servers
            RailBtn(tip = s.saved.name,
                key = null,
                selected = on,
                onClick = {
                    state.updatePrefs { p0 ->
                        p0.copy(servers = if (on) p0.servers - s.saved.agentId else p0.servers + s.saved.agentId)
                    }
                }) {
                Icons.frame(serverIndex = serverIndex(s.saved), size = 11, active = s.saved.agentId in state.prefs.servers)
            }
        }
        // Push the help entries to the bottom. Equipo only in org context.
        Spacer(Modifier.weight(1f))
        val tv = state.orgView
        if (tv != null) {
            // A pending count above zero shows an amber dot on the team entry.
            val pending = Team.pending(tv)
            RailBtn(tip = "Equipo", key = "\u21e7\u2318E", selected = false, dot = if (pending > 0) C.amber else null,
                onClick = { run(state, Action.Team) }) {
                Icons.team(11)
            }
            // Help is nested inside the org branch, so it never shows in the personal context.
            if (state.helpShown) {
                RailBtn(tip = "Ayuda", key = null, selected = false, onClick = { state.openHelp() }) {
                    Text("?", fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = C.text2, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
