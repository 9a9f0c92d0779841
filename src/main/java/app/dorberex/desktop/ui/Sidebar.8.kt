package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.protocol.Membership

/** One membership row in the org picker: initial, name (or pending hint), current-org check and count badge. */
@Composable
private fun MemberRow(m: Membership, state: AppState, count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OrgInitial(m.name, 16.dp)
        Spacer(Modifier.width(8.dp))
        // Weighted without fill, the name takes only the width left after the unweighted check and
        // badge are measured, so a long name cannot push them out of the row.
        Text(
            text = if (m.member) m.name else "${m.name} · esperando aprobación",
            modifier = Modifier.weight(1f, fill = false),
            style = T.body.copy(color = if (m.member) C.text else C.muted),
        )
        if (m.org == state.currentOrg) { Spacer(Modifier.width(8.dp)); Ico(Icons.check, C.text2, 12.dp) }
        // A zero or negative count shows no badge.
        if (count > 0) { Spacer(Modifier.width(8.dp)); CountBadge(count) }
    }
}

private fun onMemberClick(state: AppState, m: Membership, openDelegate: MutableState<Boolean>) {
    openDelegate.value = false
    // Clears any preview before switching, so it does not carry over into the newly selected org.
    state.setPreview(null)
    state.switchOrg(m.org)
}

private fun onSignInClick(state: AppState, openDelegate: MutableState<Boolean>) {
    openDelegate.value = false
    state.signInFirst()
}

/** The signed-in account line shown in the picker. */
@Composable
private fun AccountLabel(e: String) {
    Text(e, style = T.meta)
}

private fun onSignOutClick(state: AppState, openDelegate: MutableState<Boolean>) {
    openDelegate.value = false
    state.signOut()
}
