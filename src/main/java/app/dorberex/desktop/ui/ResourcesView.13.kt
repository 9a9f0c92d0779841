package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.agentLabel
import app.dorberex.protocol.ResGroup
import app.dorberex.protocol.Resources
import app.dorberex.protocol.plural

// Body of the processes sheet: session line, group summary and the heaviest child processes.
@Composable
private fun ColumnScope.ProcsSheetContent(s: Session, g: ResGroup?, state: AppState) {
    Text(
        listOfNotNull(s.title, s.server).joinToString(" · "),
        style = T.meta, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
    )
    // A null group means the session isn't running, so only the notice is shown and the summary
    // and list are skipped.
    if (g == null) {
        Text("Esta sesión no está corriendo: no tiene procesos.", style = T.callout)
        return
    }
    Text(
        "${Resources.headerLine(g)} · ${plural(g.procs, "proceso", "procesos")}",
        style = T.body.copy(color = C.text2),
    )
    Column {
        g.top.forEach { p ->
            HRule()
            ProcRow(state, s.agentId, g, p)
        }
        // A closing rule bounds the last row, or an empty list.
        HRule()
    }
    // The caption depends on whether any child rows were listed.
    Text(
        if (g.top.isEmpty()) "${agentLabel(g.agent)} no tiene procesos hijos que pesen."
        else "Los más pesados, sin ${agentLabel(g.agent)}: para frenarlo usá Interrumpir.",
        style = T.caption,
    )
}
