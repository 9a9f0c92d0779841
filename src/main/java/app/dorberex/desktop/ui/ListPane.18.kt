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
private fun GroupHeader(state: AppState, g: LGroup) {
    val collapse = { state.updatePrefs { it.copy(collapsed = g.group) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Sz.group)
            .padding(horizontal = 6.dp)
            .click(collapse, remember(g, state) {
                {
                    // Only project groups ("prj:") handle the second action.
                    if (g.group.startsWith("prj:")) {
                        // Sets both collapsed and expanded to this group, while the primary click
                        // sets only collapsed.
                        state.updatePrefs { it.copy(collapsed = g.group, expanded = g.group) }
                    }
                }
            })
            .padding(start = 9.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(if (g.collapsed) Icons.chevron else Icons.chevronDown, tint = C.muted, size = 12.dp)
        Spacer(Modifier.width(12.dp))
        // Capped at 200dp so a long title cannot push the count and preview off the row.
        Text(
            text = g.title,
            style = T.groupTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 200.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Measures the width left after the title and spacers. The preview shows only when more
        // than 90dp remain, so a long title hides it first.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            val maxW = maxWidth
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot and its gap appear only for a nonzero count, but a zero count is still
                // printed.
                if (g.count > 0) Dot()
                Spacer(Modifier.width(if (g.count > 0) Sp.s2 else Sp.s0))
                Text(
                    text = g.count.toString(),
                    style = T.groupCount,
                    color = C.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                )
                val preview = g.preview
                if (preview != null && maxW > 90.dp) {
                    Spacer(Modifier.width(Sp.s2))
                    // Takes the width the count leaves and ellipsizes. The count itself clips
                    // instead of wrapping.
                    Text(
                        text = preview,
                        style = T.groupCount,
                        color = C.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun ShellsHead(state: AppState, h: LShellsHead) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Sz.head)
            .clickable { state.updatePrefs { it.copy(shellsOpen = !it.shellsOpen) } }
            .padding(top = Sp.s3, bottom = Sp.s0),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(if (h.open) Icons.chevron else Icons.chevronDown, tint = C.muted, size = Sz.ico3)
        Spacer(Modifier.width(Sp.s3))
        Text(
            text = "SHELLS",
            style = T.label,
            color = C.muted,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = h.count.toString(),
            style = T.groupCount,
            color = C.muted,
        )
    }
}

// Replaces the row's child semantics with a single selectable button.
private fun Modifier.rowSemantics(label: String, active: Boolean): Modifier =
    this.clearAndSetSemantics {
        // Child semantics are cleared, so this label is all that assistive tech reads for the row.
        contentDescription = label
        role = Role.Button
        selected = active
    }
