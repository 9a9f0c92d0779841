package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState

/**
 * Badge for a server in the rail: its initials on a raised square,
 * or the offline glyph when the server is down.
 */
@Composable
private fun RailServerBadge(server: ServerState, state: AppState) {
    // A down server shows the 14dp glyph instead of the 24dp badge.
    if (down(server)) {
        OfflineGlyph(size = 14.dp)
    } else {
        val name = server.saved.name
        Box(
            Modifier.size(24.dp).clip(R.xs).background(C.raised),
            contentAlignment = Alignment.Center,
        ) {
            // Initials are computed against every org server's name, not just this one, so they
            // can change when other servers are added or renamed.
            Text(
                railInitials(name, state.orgServers().map { it.saved.name }),
                style = T.meta.copy(color = C.text2, fontWeight = FontWeight(600)),
            )
        }
    }
}

@Composable
private fun RailBtnContent(
    onClick: () -> Unit,
    tip: String,
    selected: Boolean,
    content: @Composable () -> Unit,
    dot: Color?,
) {
    // Padding comes before size, so each button takes a 40×36dp slot.
    Box(
        Modifier
            .padding(vertical = 2.dp)
            .size(40.dp, 32.dp)
            .click(onClick, description = tip, selected = selected),
        contentAlignment = Alignment.Center,
    ) {
        content()
        // Drawn after content() so the dot sits on top of it at the top-end corner. The coloured
        // part is 6dp, the 8dp box less 1dp padding per side; a null dot draws nothing.
        if (dot != null) {
            // 1dp panel-colour ring around the dot.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 5.dp, end = 9.dp)
                    .size(8.dp)
                    .clip(R.full)
                    .background(C.panel)
                    .padding(1.dp)
                    .clip(R.full)
                    .background(dot),
            )
        }
    }
}
