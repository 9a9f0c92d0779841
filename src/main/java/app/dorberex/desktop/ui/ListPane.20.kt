package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Ctx
import app.dorberex.desktop.LSession
import app.dorberex.desktop.Session
import app.dorberex.desktop.Status
import app.dorberex.desktop.UiPrefs
import app.dorberex.desktop.relTime
import app.dorberex.desktop.stableMs
import app.dorberex.desktop.urgent

// Content of a session row: status glyph, agent icon, title line and the second line.
@Composable
private fun sessionRowContent(
    status: Status,
    down: Boolean,
    item: LSession,
    session: Session,
    state: AppState,
    now: Long,
    pinned: Boolean,
    selected: Boolean,
) {
    Row(
        Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bottom padding lifts the glyph above the row's vertical center, toward the title
        // line.
        Box(Modifier.width(10.dp).padding(bottom = 14.dp), contentAlignment = Alignment.Center) {
            // Idle rows that are not down get the plain glyph with no pulse.
            if (status == Status.Idle && !down) {
                StatusGlyph(Status.Idle)
            } else {
                // Pulses when an urgent status has no act flag on the item, or whenever the row is
                // down, since && binds tighter than ||.
                StatusGlyph(status, pulse = status.urgent && !item.act || down)
            }
        }
        Spacer(Modifier.width(4.dp))
        Box(
            Modifier.size(16.dp).let { if (down) it.then(Modifier) else it },
            contentAlignment = Alignment.Center,
        ) {
            AgentIcon(session.agent, 16.dp, if (down) C.muted else C.text2)
        }
        Spacer(Modifier.width(8.dp))
        // Weight 1f here and on the title lets the title ellipsize while the time keeps its full
        // width.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The star is redundant in the pinned view.
                if (pinned && item.ctx != Ctx.Both && state.prefs.view != "pinned") {
                    Ico(Icons.StarFill, C.text2, 11.dp)
                    Spacer(Modifier.width(4.dp))
                }
                // Any status other than Idle counts as live, which gives the title the primary
                // colour and weight 500.
                val live = status != Status.Idle
                // Down takes precedence over live, so a down row's title is always muted and
                // weight 400.
                Text(
                    session.title,
                    Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = T.rowTitle.copy(
                        color = if (down) C.muted else if (live) C.text else C.text2,
                        fontWeight = if (live && !down) FontWeight(500) else FontWeight(400),
                        fontStyle = if (selected && state.preview != null) FontStyle.Normal else FontStyle.Normal,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // Green only while Working and not down; otherwise muted.
                Text(
                    relTime(stableMs(session, state.lastSent), now),
                    maxLines = 1,
                    style = T.meta.copy(
                        color = if (status == Status.Working && !down) C.green else C.muted,
                    ),
                )
            }
            Line2(state, item, now, down)
        }
    }
}

// Prefs narrowed to the session's project.
private fun withOnlyProject(session: Session, prefs: UiPrefs): UiPrefs =
    prefs.copy(projects = setOf(session.project!!))

// Prefs narrowed to the session's agent.
private fun withOnlyAgent(session: Session, prefs: UiPrefs): UiPrefs =
    prefs.copy(agentIds = setOf(session.agentId))
