package app.dorberex.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.LSession
import app.dorberex.desktop.LShell
import app.dorberex.desktop.ListInput
import app.dorberex.desktop.buildList
import app.dorberex.desktop.viewCounts
import kotlinx.coroutines.delay

private val VIEW_TITLES = mapOf(
    "all" to "Todas",
    "working" to "Trabajando",
    "pinned" to "Fijadas",
    "shells" to "Shells",
)

@Composable
fun ListPane(state: AppState, modifier: Modifier, titleInset: Dp, overlay: Boolean = false) {
    // Read once per composition and shared by buildList and every row, so all ages on screen use
    // the same instant.
    val now = System.currentTimeMillis()
    val prefs = state.prefs
    val servers = state.orgSessions()
    val shellsSrc = state.orgShells()
    // Remembered per state so the same function reference is passed on each recomposition.
    val isOnline = remember(state) { state::isOnline }
    val hasVisibleAccount = remember(state) { { alias: String -> state.orgView?.serverAccounts?.any { it.shortAlias == alias && it.isOnline } == true } }
    val query = state.listQuery
    val sub = state.orgView?.sub
    val deleted = state.tombstones
    val loadedAt = state.lastSent
    val visibleKeys = state.nowVisible
    val workspaceOpen = state.shown == null
    val olderShown = state.olderShown
    val dormantOpen = state.dormantOpen
    val activeTabKey = state.active?.session?.let { "${it.agentId}|${it.id}" }
    val resolve = remember(state) { state::personName }
    val items = buildList(ListInput(servers, shellsSrc, isOnline, hasVisibleAccount, prefs, query, sub, deleted,
        loadedAt, now, visibleKeys, workspaceOpen, olderShown, dormantOpen, activeTabKey, resolve))
    // Counts take no search query, so the title total stays the same while typing in search.
    val counts = viewCounts(state.orgSessions(), state.orgShells(), prefs, state.orgView?.sub, { state.isOnline(it) }, state.tombstones)
    val viewTotal = counts[prefs.view] ?: 0
    // Focus requests from elsewhere bump these counters.
    val searchFR = remember { FocusRequester() }
    val listFR = remember { FocusRequester() }
    // The counter starts at 0, so only a real bump requests focus. requestFocus can throw when the
    // requester is not attached to a node yet, and that failure is swallowed.
    LaunchedEffect(state.searchFocus) { if (state.searchFocus > 0) runCatching { searchFR.requestFocus() } }
    LaunchedEffect(state.listFocus) { if (state.listFocus > 0) runCatching { listFR.requestFocus(); KeyboardMode.on = true } }

    val listState = rememberLazyListState()
    // Only session and shell rows can be selected; other row types are skipped by navigation.
    val navigable = items.filter { it is LSession || it is LShell }
    // Seed the selection when nothing valid is selected: prefer the open tab's row, else the first row.
    if (state.listSel == null || navigable.none { it.key == state.listSel }) {
        val current = navigable.firstOrNull { rowKey(it) == state.shown?.key }?.key ?: navigable.firstOrNull()?.key
        state.listSel = current
    }
    var moved by remember { mutableStateOf(0) }
    // After keyboard moves settle for 200 ms, open the selected row.
    LaunchedEffect(moved) {
        // The effect's first launch runs with moved at 0; skipping it keeps the pane from opening
        // a row on first composition.
        if (moved == 0) return@LaunchedEffect
        delay(200)
        // If the selected row has left the list during the delay, nothing is opened.
        navigable.firstOrNull { it.key == state.listSel }?.let { selectRow(state, it) }
    }
    var listFocused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(modifier.background(if (overlay) C.panel else C.bg).onFocusChanged { state.listPaneFocused = it.hasFocus }) {
        // Title row: draggable window area on the panel surface.
        Column(Modifier.fillMaxWidth().background(C.panel)) {
            LocalDragArea.current(Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp)) {
                Row(Modifier.fillMaxSize().padding(start = titleInset), verticalAlignment = Alignment.CenterVertically) {
                    // A view with no title falls back to its raw name.
                    Text(VIEW_TITLES[prefs.view] ?: prefs.view)
                    Spacer(Modifier.width(8.dp))
                    Text("$viewTotal", color = C.muted)
                }
            }
            HRule()
        }
        // Search: prompt › on a raised fill; focus adds a green border and caret.
        // The ⌘L hint sits inside the row while the query is empty and unfocused.
        Row(Modifier.fillMaxWidth().height(Sz.header).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            var qf by remember { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth().height(30.dp).clip(R.sm).background(C.raised)
                .then(if (qf) Modifier.border(1.dp, C.green.copy(alpha = 0.8f), R.sm) else Modifier).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("›", style = T.prompt.copy(color = if (qf) C.green else C.muted, fontSize = 14.sp))
                Spacer(Modifier.width(8.dp))
                Field(state.listQuery, { state.listQuery = it }, "Buscar sesión, shell, proyecto o servidor",
                    Modifier.weight(1f).onFocusChanged { qf = it.hasFocus },
                    requester = searchFR,
                    // Escape clears the query, then the filter chips, then moves to the list.
                    onEscape = {
                        if (state.listQuery.isNotEmpty()) state.listQuery = ""
                        else if (prefs.chips > 0) state.updatePrefs { it.clearChips() }
                        else runCatching { listFR.requestFocus() }
                    },
                    onKey = { e: KeyEvent ->
                        if (e.key == Key.DirectionDown) {
                            runCatching { listFR.requestFocus() }
                            KeyboardMode.on = true
                            true
                        } else false
                    })
                // The shortcut hint hides as soon as there is text or the field has focus.
                if (state.listQuery.isEmpty() && !qf) Kbd("⌘L", KbdTone.Muted)
            }
        }
        // Filters are hidden until at least one server exists.
        if (state.orgServers().isNotEmpty()) Filters(state)
        Box(Modifier.weight(1f).fillMaxWidth().focusRequester(listFR)
            .onFocusChanged { listFocused = it.hasFocus }
            .onPreviewKeyEvent {
                // List navigation keys first; otherwise a printable key starts a search.
                val handled = listKey(state, it, items, navigable, listState, scope) { moved++ }
                if (handled) KeyboardMode.on = true
                handled || typeToSearch(state, it, searchFR)
            }
            .focusable()
            .semantics { contentDescription = "$viewTotal" }) {
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = 16.dp)) {
                items(items) { item -> ListRow(item, state, listFocused, now) }
            }
            // With no servers, the add-server prompt shows. The connecting line shows only when
            // the list is empty, every server is offline and at least one is still connecting.
            // Other empty cases show a blank list.
            if (state.orgServers().isEmpty()) {
                Empty("Sin servidores", "Agregá uno para ver sus sesiones.",
                    modifier = Modifier.padding(start = 12.dp, top = 20.dp)) {
                    TextButton(onClick = { state.openAddServer() }) { Text("Agregar servidor") }
                }
            } else if (items.isEmpty() && state.orgServers().none { it.online } &&
                state.orgServers().any { it.status.startsWith("conectando") }) {
                TypingLine("conectando…", Modifier.padding(start = 12.dp, top = 20.dp))
            }
            VerticalScrollbar(rememberScrollbarAdapter(listState),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
                style = scrollbarStyle())
        }
    }
}
