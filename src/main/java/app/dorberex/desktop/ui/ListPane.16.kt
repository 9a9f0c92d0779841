package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.Status

@Composable
private fun TipLabel(state: AppState, g: LGroup) {
    // Tooltip names the list the group now appears in, chosen by state.nowVisible; the body is the
    // same either way.
    Tip(if (state.nowVisible) "Está en Ahora" else "Está en Te necesitan") { tipBody(g) }
}

@Composable
private fun CountText(g: LGroup) { Text("${g.count}", maxLines = 1, style = T.meta) }

@Composable
private fun ShellsRow(g: LGroup) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Green only while shellsInUse is true, muted otherwise.
        Ico(Icons.shell, if (g.shellsInUse) C.green else C.muted, 11.dp)
        // The leading space separates the count from the icon; the Row adds no gap.
        Text(" ${g.shells}", maxLines = 1, style = T.meta)
    }
}

@Composable
private fun WorkingRow(g: LGroup) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusGlyph(Status.Working, size = 8.dp)
        Text(" ${g.working}", maxLines = 1, style = T.meta)
    }
}
