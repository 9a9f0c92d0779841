package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.UiPrefs

@Composable
private fun ColumnScope.OrgPickerMenu(
    state: AppState,
    elsewhere: Map<String, Int>,
    open: MutableState<Boolean>,
) {
    for (m in state.memberships) {
        // An org missing from the map counts as 0.
        val n = elsewhere[m.name] ?: 0
        // Orgs the user isn't a member of stay listed but can't be clicked.
        DropdownMenuItem(
            text = { membershipItem(m, state, n) },
            onClick = { onMembershipClick(state, m, open) },
            enabled = m.member,
        )
    }
    // The divider appears only when there are org entries above it, so the menu never opens with a
    // bare separator.
    if (state.memberships.isNotEmpty()) HorizontalDivider(color = C.border)
    DropdownMenuItem(
        text = { Txt("ADD ORGANIZATION") },
        onClick = { onAddOrgClick(state, open) },
    )
    // Copied to a local so the null check smart-casts for the lambdas below.
    val googleEmail = state.googleEmail
    if (googleEmail != null) {
        // Google-signed: show the account, not "sign in".
        DropdownMenuItem(
            text = { googleEmailItem(googleEmail) },
            onClick = {},
            enabled = false,
        )
        DropdownMenuItem(
            text = { Txt("SIGN OUT") },
            onClick = { onGoogleSignOutClick(state, open) },
        )
    } else {
        DropdownMenuItem(
            text = { Txt("SIGN IN FOR MULTI-ORG") },
            onClick = { onSignInClick(state, open) },
        )
    }
}

/**
 * Only the fullscreen flag is reset; every other preference is kept.
 */
internal fun resetPrefs(prefs: UiPrefs) = prefs.copy(
    runsFullscreen = false,
)

/** Rail leading badge: the brand mark without a current org, the org initial otherwise. */
@Composable
private fun railOrgBadge(state: AppState, org: String) {
    if (state.currentOrg == null) {
        BrandMark(20.dp)
    } else {
        OrgInitial(org, 20.dp)
    }
}

@Composable
private fun railHomeIcon(state: AppState) {
    // Highlighted only when nothing is shown.
    Ico(
        Icons.now,
        if (state.shown == null) C.text else C.muted,
    )
}

/**
 * Only the view's key is stored; the icon is ignored.
 */
internal fun selectView(v: Triple<String, *, ImageVector>, prefs: UiPrefs) =
    prefs.copy(view = v.first)

@Composable
private fun railViewIcon(v: Triple<String, *, ImageVector>, prefs: UiPrefs) {
    Ico(
        v.third,
        if (prefs.view == v.first) C.text else C.muted,
    )
}

// Removes the server's agent from the shown set when on, adds it otherwise.
internal fun toggleServer(on: Boolean, s: ServerState, prefs: UiPrefs) = prefs.copy(
    servers = if (on) prefs.servers - s.saved.agentId else prefs.servers + s.saved.agentId,
)
