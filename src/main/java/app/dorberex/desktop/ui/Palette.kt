/*
 * Builds the ⌘K palette. `hits` turns the query into one ranked list: matching sessions first,
 * then actions. `PaletteOverlay` shows that list over a scrim and keeps a selected index. It sends
 * the chosen hit to open a session (in front or in the background), run an action, or permit a
 * session's pending request. The query and the selection live in remembered state, but the list is
 * rebuilt from `AppState` on every recomposition, so the selection is clamped into it before each
 * use. `HitRow` draws one row per kind of hit, and `ShortcutsSheet` lays the shortcuts panel over
 * its own scrim.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.Action
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Session
import app.dorberex.desktop.isMac
import app.dorberex.desktop.Status
import app.dorberex.desktop.fold
import app.dorberex.desktop.matches
import app.dorberex.desktop.queryWords
import app.dorberex.desktop.urgent

/** What the palette offers: a session to open, or an action. */
private sealed interface Hit
/**
 * Wrapping sessions and actions lets them share one list and one selection index; `pick` and
 * `HitRow` switch on the concrete class to decide what to do and draw.
 */
private class SessionHit(val s: Session) : Hit
private class ActionHit(val a: Action) : Hit

/** Sessions first (those that need you, then the latest), then actions by name. An empty query
 *  lists the first sessions and every action. */
private fun hits(state: AppState, q: String): List<Hit> {
    val words = queryWords(q)
    // An action name passes only if every query word occurs in its folded title; when the word
    // list is empty, `all` is true and every remaining action passes.
    fun named(t: String) = fold(t).let { f -> words.all { it in f } }
    // Urgent sessions whose agent is online get sort key 0 and all others 1; inside each group the
    // largest `lastMs` comes first. A blank query skips matching and keeps 8 sessions, a non-blank
    // one keeps up to 12 matches.
    val sessions = state.orgSessions()
        .filter { q.isBlank() || matches(it, q) != null }
        .sortedWith(compareBy<Session> { if (state.statusOf(it).urgent && state.isOnline(it.agentId)) 0 else 1 }.thenByDescending { it.lastMs })
        .take(if (q.isBlank()) 8 else 12)
    // `Palette` and `OpenBackground` are never listed, and `HideWindow` only on macOS. Actions are
    // not capped like sessions are.
    val actions = Action.entries.filter { it != Action.Palette && it != Action.OpenBackground && (isMac || it != Action.HideWindow) && named(it.title) }
    // Sessions always precede actions, so index 0 is the top session whenever any session is
    // listed.
    return sessions.map(::SessionHit) + actions.map(::ActionHit)
}

/**
 * «Ir a…» (⌘K): buscar una sesión o una acción. ↑↓ eligen, ↩ abre, ⌥↩ abre la sesión
 * en segundo plano, ⌘↩ permite el pedido de la sesión elegida; Esc (o un clic afuera) cierra.
 */
@Composable
fun PaletteOverlay(state: AppState, maxHeight: Dp) {
    // Editing the query resets `sel` to 0, so the first hit is selected again after each
    // keystroke.
    var q by remember { mutableStateOf("") }
    var sel by remember { mutableStateOf(0) }
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    // Focus goes to the query field once as the palette opens; any failure of the request is
    // swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val found = hits(state, q)
    // `sel` may point past a list that shrank, so `at` is the index actually used. For example,
    // sel 5 with 3 hits gives 2, and any sel with no hits gives 0, which `getOrNull` then reads as
    // nothing.
    val at = sel.coerceIn(0, (found.size - 1).coerceAtLeast(0))
    LaunchedEffect(at) {
        val seen = list.layoutInfo.visibleItemsInfo
        // When the selection is above the first visible row or on or past the last one (which may
        // be cut off), the list scrolls so two rows show above it. For example, at 10 scrolls to
        // item 8.
        if (seen.isNotEmpty() && (at < seen.first().index || at >= seen.last().index)) list.scrollToItem(maxOf(0, at - 2))
    }
    // Every path that acts calls `close` first, so the palette is already gone when the session
    // opens or the action runs.
    val close = { state.paletteOpen = false }
    // The background flag only changes what happens to sessions; actions always go through
    // `state.run`.
    val pick: (Hit, Boolean) -> Unit = { h, background ->
        close()
        when (h) {
            is SessionHit -> if (background) state.openInBackground(h.s) else state.openSession(h.s)
            is ActionHit -> state.run(h.a)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The scrim closes the palette on a click and shows no press indication (null indication).
        Box(
            Modifier.fillMaxSize().background(C.bg.copy(alpha = 0.6f))
                .clickable(remember { MutableInteractionSource() }, null, onClick = close)
        )
        // The panel sits 12% of the height below the top and is 600dp wide, capped at 70% of the
        // height. The empty `pointerInput` keeps clicks on the panel from falling through to the
        // scrim.
        Column(
            Modifier.align(Alignment.TopCenter).padding(top = maxHeight * 0.12f).width(600.dp)
                .heightIn(max = maxHeight * 0.7f)
                .shadow(32.dp, R.lg).clip(R.lg).background(C.panel).border(1.dp, C.border2, R.lg).edgeTop()
                .pointerInput(Unit) {},
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Ico(Icons.search, C.muted, 16.dp)
                Field(
                    q, { q = it; sel = 0 }, "Ir a una sesión o una acción…",
                    Modifier.weight(1f).padding(start = 10.dp), focus = focus,
                    onEscape = close,
                    onKey = { e ->
                        when {
                            // Moving down stops at the last index. With no hits, `found.size - 1`
                            // is -1, so `sel` becomes -1 and `at` clamps it back to 0.
                            e.key == Key.DirectionDown -> { sel = (at + 1).coerceAtMost(found.size - 1); true }
                            e.key == Key.DirectionUp -> { sel = (at - 1).coerceAtLeast(0); true }
                            // Enter is consumed in every case, even when nothing is selected or ⌘↩
                            // does nothing.
                            e.key == Key.Enter || e.key == Key.NumPadEnter -> {
                                val h = found.getOrNull(at)
                                if (e.isMetaPressed) {
                                    // ⌘↩ is Permit only: on a session that asks and that we may act on.
                                    val s = (h as? SessionHit)?.s
                                    // Permit only when the selected session is asking for
                                    // permission, can be acted on here, and has no request already
                                    // in flight for its key. Otherwise ⌘↩ does nothing and the
                                    // palette stays open.
                                    if (s != null && state.statusOf(s) == Status.Permission && s.canActHere(state) && s.key !in state.acting) {
                                        close(); state.permit(s)
                                    }
                                } else if (h != null) pick(h, e.isAltPressed && h is SessionHit)
                                true
                            }
                            else -> false
                        }
                    },
                )
            }
            HRule()
            // The empty-result text shows the query as typed, and the list below still composes
            // with no rows.
            if (found.isEmpty()) Text("Nada con «$q».", Modifier.padding(16.dp), style = T.callout)
            // A weight with `fill = false` lets the list be as short as its rows, yet stop growing
            // once the panel reaches its height cap.
            LazyColumn(Modifier.weight(1f, fill = false).padding(6.dp), state = list) {
                itemsIndexed(found) { i, h ->
                    Row(
                        Modifier.fillMaxWidth().height(34.dp)
                            .click({ pick(h, false) }, selected = i == at, focusable = false)
                            .padding(horizontal = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { HitRow(state, h) }
                }
            }
            HRule()
            KeyText(
                "{↩} abre · {⌥↩} en segundo plano · {⌘↩} permite · {esc} cierra",
                T.caption, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * A session row greys its status when the agent is offline and shows the name, falling back to the
 * title. An action row shows its title, its menu, and its keys only when it has any.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.HitRow(state: AppState, h: Hit) {
    when (h) {
        is SessionHit -> {
            StatusGlyph(state.statusOf(h.s), muted = !state.isOnline(h.s.agentId))
            AgentIcon(h.s.agent, 14.dp)
            Text(h.s.name ?: h.s.title, Modifier.weight(1f), style = T.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(h.s.server, style = T.meta, maxLines = 1)
        }
        is ActionHit -> {
            Text(h.a.title, Modifier.weight(1f), style = T.body.copy(color = C.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(h.a.menu, style = T.meta)
            h.a.keys?.let { Kbd(it) }
        }
    }
}

/** Atajos de teclado (⌘/): el panel de [PaletteComposables.shortcutsSheetContent] sobre la ventana;
 *  un clic afuera o Esc lo cierran. */
@Composable
fun ShortcutsSheet(state: AppState) {
    // The scrim here is the `BoxWithConstraints` itself, which closes the sheet by clearing
    // `shortcutsOpen`. Its scope is passed on so the content can size itself from the window's
    // constraints.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(C.bg.copy(alpha = 0.72f))
            .clickable(remember { MutableInteractionSource() }, null) { state.shortcutsOpen = false },
        contentAlignment = Alignment.Center,
    ) {
        PaletteComposables.shortcutsSheetContent(this)
    }
}
