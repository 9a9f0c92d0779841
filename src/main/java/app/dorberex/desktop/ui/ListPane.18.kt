/*
 * Draws the collapsible header row for the shells section: a chevron showing whether the section
 * is open, a fixed label, and the section's count pushed to the right edge. Clicking the row flips
 * the shellsOpen preference through AppState.updatePrefs. The chevron reads h.open rather than the
 * preference, so it reflects whatever LShellsHead the caller passes in.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LShellsHead

@Composable
private fun ShellsHead(state: AppState, h: LShellsHead) {
    // Because clickable comes before padding in the modifier chain, the padded area is also part
    // of the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Sz.head)
            .clickable { state.updatePrefs { it.copy(shellsOpen = !it.shellsOpen) } }
            .padding(top = Sp.s3, bottom = Sp.s0),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(if (h.open) Icons.chevronDown else Icons.chevron, tint = C.muted, size = Sz.ico3)
        Spacer(Modifier.width(Sp.s3))
        Text(
            text = "SHELLS",
            style = T.label,
            color = C.muted,
        )
        // The weighted spacer takes all leftover width, so the count sits flush right whatever the
        // label's width.
        Spacer(Modifier.weight(1f))
        Text(
            text = h.count.toString(),
            style = T.groupCount,
            color = C.muted,
        )
    }
}
