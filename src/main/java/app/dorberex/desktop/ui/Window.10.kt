package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C

// Lays out the main window: the sidebar, the server list, the content area and the overlays.

val LocalContentWidth = compositionLocalOf { 860.dp }

@Composable
fun BoxWithConstraintsScope.MainV2BoxContent(state: AppState) {
    val w = maxWidth
    // Palette and shortcuts overlay the whole window, sidebar included; the
    // compact-list popover is anchored after the sidebar.
    val rail = state.prefs.sidebarRail || w < 1180.dp
    // Below 1180dp the rail is forced whatever the preference says.
    val compact = w < 900.dp
    val listW = if (w < 1280.dp) 300.dp else 360.dp
    val sideW = if (rail) 72.dp else 220.dp
    val noServers = state.orgServers().isEmpty()

    // The inline list needs at least 900dp, the user not hiding it, and at least one server.
    val listShown = !compact && !state.prefs.listHidden && !noServers
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Sidebar(state, rail, Modifier.width(sideW).fillMaxHeight())
            VRule()
            if (listShown) {
                ListPane(state, Modifier.width(listW).fillMaxHeight(),
                    handleWidth = if (rail) 18.dp else 0.dp)
                VRule()
            }
            // width left for the content after the sidebar, the list and their rules
            val contentW = w - sideW - (if (listShown) listW + 1.dp else 0.dp) - 1.dp
            // At 1200dp with no rail preference, the sidebar is 220dp and the list 300dp, so the
            // content gets 1200 - 220 - 301 - 1 = 678dp.
            CompositionLocalProvider(LocalContentWidth provides contentW) {
                MainV2RowContent(this, state, listShown, noServers)
            }
        }
        StatusBar(state)
    }

    // Only when the list is not inline; with no servers neither list form appears. Drawn after the
    // Column so it stacks above it.
    if (!listShown && !noServers && state.compactList) {
        // scrim: a click closes the compact list
        Box(Modifier.fillMaxSize().padding(top = Sz.titleRow)
                .background(C.bg.copy(alpha = 0.72f))
                .clickable(remember0(), null) { state.compactList = false })
        // popover list pane right of the sidebar
        ListPane(
            state,
            Modifier.offset(x = sideW + 1.dp, y = Sz.titleRow).width(340.dp)
                .fillMaxHeight().padding(bottom = Sz.status + Sz.titleRow)
                .shadow(24.dp).background(C.panel)
                .border(1.dp, C.border2),
            handleWidth = 0.dp, overlay = true
        )
    }

    // Kept last in the Box so these draw over everything, the popover included.
    if (state.paletteOpen) PaletteOverlay(state, maxHeight)
    if (state.shortcutsOpen) ShortcutsSheet(state)
    Sheets(state)
}
