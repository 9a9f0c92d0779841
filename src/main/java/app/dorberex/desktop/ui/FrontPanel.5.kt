package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.protocol.Previews

/** Servers dropdown (DarkMenu). The trigger shows the current preview item, or ":"+port when it has no item or the port is not in the visible list. */
@Composable
private fun ServersMenu(state: AppState, s: Session, port: Int?) {
    var open by remember { mutableStateOf(false) }
    val list = Previews.visible(s.ports)
    // Null when port is null or is not among the visible ports; the trigger then falls back to the
    // bare port label.
    val cur = list.firstOrNull { it.port == port }
    Box(contentAlignment = Alignment.TopStart) {
        // For example, port 3000 with no item or outside the visible list shows ":3000".
        val cap = if (cur != null) Previews.item(cur) ?: ":$port" else ":$port"
        // maxWidth caps the trigger, so the long label truncates with "…".
        Text("$cap ▾", modifier = Modifier.widthIn(max = 180.dp).click({ open = true }, shape = R.xs), style = T.buttonSm.copy(color = C.text),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        DarkMenu(expanded = open, onDismiss = { open = false }) {
            list.forEach { p ->  // the listener PIDs live under the label in the SAME column (no accessory item -> no baseline skew)
                val active = (port == p.port)
                val name = Previews.item(p)
                // Built once as a lambda so the same cell can be placed either bare or inside a
                // Tooltip without duplicating its content.
                val cell = @Composable {
                    ListCell(
                        active = active,
                        onClick = { state.setActiveUrlPort(p.port); state.persistActiveUrl(); open = false },
                        minHeight = 34.dp,
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            // Without a name the port line becomes the first row of the cell.
                            if (name != null) Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = T.buttonSmLg.copy(color = if (active) C.textActive else C.text))
                            Text(":${p.port}", style = T.buttonSm,
                                color = if (active) C.textActive else C.textMuted)
                            // PIDs render only when populated (real scan data).
                            val pids = Previews.pids(p)
                            // PIDs 12 and 34 render as "PID 12, 34".
                            if (pids.isNotEmpty()) Text("PID ${pids.joinToString(", ")}", style = T.buttonSm.copy(lineBreak = androidx.compose.ui.text.style.LineBreak.Paragraph),
                                color = if (active) C.textActive else C.textMuted)
                        }
                    }
                }
                // The tooltip shows the full name, which the cell may truncate; nameless cells
                // have nothing to show, so they skip it.
                if (name == null) cell() else Tooltip(name) { cell() }
            }
        }
    }
}
