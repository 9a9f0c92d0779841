package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.UiPrefs

// Menu row: check mark, optional lead, label and key hint.
@Composable
private fun MenuItemContent(
    lead: @Composable (() -> Unit)?,
    text: String,
    enabled: Boolean,
    keys: String?,
    checked: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Leading check column (16dp).
        Box(Modifier.width(16.dp)) {
            // The box keeps its 16dp width even when unchecked, so labels line up across checked
            // and unchecked rows.
            if (checked) Ico(Icons.Check, C.text, 12.dp)
        }
        // The 8dp gap is added only with a lead, so otherwise the label starts right after the
        // check column.
        if (lead != null) {
            lead()
            Spacer(Modifier.width(8.dp))
        }
        // Weight with fill = false lets the label shrink and ellipsize to keep the key hint in
        // view, without stretching to fill spare width.
        Text(
            text,
            modifier = Modifier.weight(1f, fill = false),
            style = T.body.copy(color = if (enabled) C.text else C.muted),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // keys hint sits at the end with 16dp gap.
        if (keys != null) {
            Spacer(Modifier.width(16.dp))
            Kbd(keys, tone = KbdTone.Muted)
        }
    }
}

private fun onServerToggle(state: AppState, a: String) {
    // Each filter change builds a new prefs copy inside updatePrefs and never edits the set in
    // place.
    state.updatePrefs { it.copy(servers = toggle(it.servers, a)) }
}

private fun clearServers(state: AppState) {
    state.updatePrefs { it.copy(servers = emptySet()) }
}

private fun onAgentToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(agents = toggle(it.agents, a)) }
}

private fun clearAgents(state: AppState) {
    state.updatePrefs { it.copy(agents = emptySet()) }
}

// Projects and owners are persisted sets like servers and agents.
private fun onProjectToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(projects = toggle(it.projects, a)) }
}

private fun clearProjects(state: AppState) {
    state.updatePrefs { it.copy(projects = emptySet()) }
}

private fun onOwnerToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(owners = toggle(it.owners, a)) }
}

private fun clearOwners(state: AppState) {
    state.updatePrefs { it.copy(owners = emptySet()) }
}
