package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LShellsHead
import app.dorberex.desktop.UiPrefs

@Composable
private fun ShellsHead(state: AppState, h: LShellsHead) {
    // Keyed on state so the same lambda survives recompositions and a new AppState gets a fresh
    // one; it flips shellsOpen in the prefs.
    val toggle = remember(state) {
        { state.updatePrefs { it.copy(shellsOpen = !it.shellsOpen) } }
    }
    // Padding before click keeps the top and side gaps outside the hit area; the padding after
    // click stays inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .height(Sz.section)
            .padding(horizontal = 6.dp)
            .click(onClick = toggle)
            .padding(start = 9.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(if (h.open) Icons.chevronDown else Icons.chevron, C.muted, 12.dp)
        Spacer(Modifier.width(8.dp))
        SectionTitle("Shells", h.n)
        // Indicador "N en uso"
        if (h.inUse > 0) {
            Text(
                " \u00b7 ${h.inUse} en uso",
                style = T.section.copy(color = C.green),
                maxLines = 1,
            )
        }
        // When collapsed, the titles take the remaining width on one ellipsized line; when open, a
        // weighted spacer pushes the Nueva button to the end.
        if (!h.open) {
            Spacer(Modifier.width(8.dp))
            Text(
                h.titles,
                modifier = Modifier.weight(1f),
                style = T.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Spacer(Modifier.weight(1f))
            val newShell = remember(state) { { newShellHere(state) } }
            Row(
                Modifier
                    .click(onClick = newShell, shape = R.xs)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico(Icons.plus, C.text2, 11.dp)
                Spacer(Modifier.width(4.dp))
                Text("Nueva", style = T.caption.copy(color = C.text2))
            }
        }
    }
}
