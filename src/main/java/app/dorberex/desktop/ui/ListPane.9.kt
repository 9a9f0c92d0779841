/*
 * Draws one session entry in a list pane. SessionRow works out open, selected, pinned, offline and
 * activity flags from the app state and the list item, then passes them to RowShell. RowShell
 * picks the background and border, wires single and double taps, and hosts the context menu. A tap
 * moves focus to the list and selects the session, and a double tap opens it and moves focus to
 * the workspace.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.LSession
import app.dorberex.desktop.Session
import app.dorberex.desktop.Status

// A list entry wrapped in a context menu; `menuOpen` opens the menu on first composition.
@Composable
private fun RowShell(
    open: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onDouble: () -> Unit,
    label: String,
    menu: () -> List<ContextMenuItem>,
    height: Dp = Sz.row,
    menuOpen: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The state is remembered per row, so the menu's open or closed status survives recomposition,
    // and the effect below writes to this same instance.
    val menuState = remember { ContextMenuState() }
    if (menuOpen) {
        // Keyed on Unit, the effect runs once each time this branch enters composition, so if
        // menuOpen goes false and then true again, the menu opens again.
        LaunchedEffect(Unit) {
            // Rect.Zero anchors the menu at the area's origin rather than at a pointer position.
            menuState.status = ContextMenuState.Status.Open(Rect.Zero)
        }
    }
    ContextMenuArea(items = menu, state = menuState) {
        Row(
            Modifier.fillMaxWidth().height(height)
                .wideTooltip(label).semanticsDesc(label)
                .background(
                    when {
                        // Background checks open before selected, while the border checks them the
                        // other way round, so a row that is both open and selected shows both
                        // states.
                        open -> C.bgActive
                        selected -> C.bgSelected
                        else -> C.bgRaised
                    },
                )
                .border(
                    width = C.line,
                    brush = SolidColor(
                        when {
                            selected -> C.borderActive
                            open -> C.accentLo
                            else -> C.line2
                        },
                    ),
                    shape = RectangleShape,
                )
                .pointerInput(onClick, onDouble) {
                    // Keying on both lambdas restarts detection when either changes. Because a
                    // double-tap handler is given, a single tap fires only once the double-tap
                    // timeout passes without a second tap.
                    detectTapGestures(onTap = { onClick() }, onDoubleTap = { onDouble() })
                },
        ) {
            content()
        }
    }
}

/**
 * now drives both the age text and the spoken label, so both use the same time; with now 90000 and
 * lastActivityMs 30000, age receives 60000.
 */
@Composable
fun SessionRow(state: AppState, item: LSession, now: Long) {
    val s = item.s
    val st = item.st
    val server = state.serverOf(s.agentId)
    // A session with no known server counts as not down.
    val down = server?.down() ?: false
    // For example, session id 42 gives the key "s:42", which is compared with the active and shown
    // tab keys.
    val tabKey = "s:" + s.id
    // The row counts as open only while no preview is showing, even when this session's tab is
    // active.
    val open = state.active?.key == tabKey && state.preview == null
    val selected = state.shown?.key == tabKey
    // The row is pinned if either the session's own flag is set or its key is in the saved pin
    // set.
    val pinned = s.pinned || s.key in state.prefs.pins
    RowShell(
        open = open,
        selected = selected,
        onClick = {
            state.focusRegion = "list"
            state.select(s)
        },
        onDouble = {
            state.openSession(s)
            state.focusRegion = "workspace"
        },
        label = spokenRow(state, s, st, item.act, open, now),
        menu = { sessionMenu(state, s, st, item.act) },
        menuOpen = state.demoMenu == s.key,
    ) {
        // Tone priority is offline (empty) first, then "ready" for activity, then "bad", then
        // "ok", then "neutral", so an active session with an error still gets "ready"; offline
        // rows are also drawn at half opacity.
        Column(
            Modifier.fillMaxSize().slot(
                if (down) ""
                else if (item.act) "ready"
                else if (st == Status.Err) "bad"
                else if (st == Status.Ok) "ok" else "neutral",
            ).alpha(if (down) 0.5f else 1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Pins get a typographic glyph.
                val icon = if (pinned) "✦" else null
                icon?.let { glyph ->
                    val contrast = state.prefs.contrast
                    Icon(
                        glyph,
                        null,
                        Modifier.padding(end = 5.dp).size(9.dp).semantics {},
                        tint = accentFor(contrast),
                    )
                }
                // The title takes all leftover width, which keeps the age at the right edge.
                SessTitle(
                    s.name, Modifier.weight(1f),
                )
                Spacer(Modifier.width(7.dp))
                Micro(
                    age(now - s.lastActivityMs).uppercase(),
                    color = C.txtDim,
                )
            }
            Row(
                Modifier.padding(top = 2.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An error always shows the danger circle, even when the server is down. Otherwise
                // a pulsing dot needs both an Ok status and activity, a dim circle marks a down
                // server, and any other case draws no marker.
                when (st) {
                    Status.Err -> Micro("○", color = C.danger)
                    else -> {
                        val live = st == Status.Ok && item.act
                        if (live) {
                            PulseDot(size = 6.dp, C.accent, ring = true)
                        } else if (down) {
                            Micro("○", color = C.txtDim)
                        }
                    }
                }
                Spacer(Modifier.width(7.dp))
                Micro(
                    machineName(state, s),
                    color = C.txtDim,
                )
                // The task text and its spacer appear only when the state holds a task for this
                // session id.
                state.taskFor(s.id)?.let { t ->
                    Spacer(Modifier.width(7.dp))
                    Micro(
                        t,
                        color = C.txtDim,
                    )
                }
                // The weighted spacer pushes the disconnected note to the right end of the row.
                Spacer(Modifier.weight(1f))
                if (down) {
                    Micro("disconnected", color = C.txtDim)
                }
            }
        }
    }
}
