package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.ProcInfo
import app.dorberex.protocol.ResGroup
import app.dorberex.protocol.Resources

// One process line: label, name, pid, CPU, memory and kill button.
@Composable
fun ProcRow(
    state: AppState,
    agentId: String,
    g: ResGroup,
    p: ProcInfo,
    indent: Dp = 0.dp,
) {
    Row(
        Modifier.fillMaxWidth().height(32.dp).padding(start = indent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "└ " tree marker before the process label.
        Text("└ ", style = T.meta.copy(color = C.faint))
        Text(
            p.label,
            maxLines = 1,
            style = T.code.copy(color = C.text2),
        )
        // The short name is shown only when there is a hint that differs from it.
        val name = buildString {
            if (p.hint != null && p.hint != p.name) append("  ${p.name}")
            // With name "java", pid 812 and a differing hint, this gives "  java · pid 812".
            // Otherwise it is just " · pid 812".
            append(" · pid ${p.pid}")
        }
        // Weight takes the space left by the fixed-width columns, so only this text shrinks and
        // ellipsizes when the row is narrow.
        Text(
            name,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = T.meta,
        )
        Text(Resources.pct(p.cpu), Modifier.width(56.dp), style = T.meta, textAlign = TextAlign.End)
        Text(
            Resources.bytes(p.rss),
            Modifier.width(72.dp),
            style = T.meta.copy(color = C.text2),
            textAlign = TextAlign.End,
        )
        // The fixed-width slot stays even when no button is drawn, so the CPU and memory columns
        // line up across rows.
        Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterEnd) {
            // Kill permission is checked per group, so every process in a group shows or hides the
            // button together.
            if (state.canKill(g)) {
                Btn("Terminar", onClick = { state.askKill(agentId, g, p) }, kind = BtnKind.Ghost, size = BtnSize.Sm)
            }
        }
    }
}
