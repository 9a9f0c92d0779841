/*
 * Draws the left pane: a title row with the current view's name, its count and a list menu, a
 * search field, a row of filter chips, and a lazily drawn list of sessions, shells and headers
 * that buildList derives from AppState on every composition. Keyboard input on the list goes first
 * to listKey, which moves state.listSel across the session and shell rows and scrolls through
 * moveToRow; keys it refuses may start a search through typeToSearch. Each keyboard move bumps a
 * counter, and a LaunchedEffect opens the selected row once the selection has stayed put for 200
 * ms. Chips and menus write back through state.updatePrefs, so every change rebuilds the list on
 * the next composition. Session and shell rows share RowShell for clicks, double clicks, the
 * context menu and one spoken label per row.
 */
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
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import app.dorberex.desktop.Action
import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.Agents
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.Ctx
import app.dorberex.desktop.LCadena
import app.dorberex.desktop.LDormant
import app.dorberex.desktop.LDormantHead
import app.dorberex.desktop.LEmpty
import app.dorberex.desktop.LFilterLine
import app.dorberex.desktop.LGhost
import app.dorberex.desktop.LGroup
import app.dorberex.desktop.LItem
import app.dorberex.desktop.LLabel
import app.dorberex.desktop.LLoteHead
import app.dorberex.desktop.LNeedsInNow
import app.dorberex.desktop.LNeedsMore
import app.dorberex.desktop.LOlder
import app.dorberex.desktop.LOutside
import app.dorberex.desktop.LSession
import app.dorberex.desktop.LShell
import app.dorberex.desktop.LShellsFoot
import app.dorberex.desktop.LShellsHead
import app.dorberex.desktop.LShellsMore
import app.dorberex.desktop.ListInput
import app.dorberex.desktop.Session
import app.dorberex.desktop.Shell
import app.dorberex.desktop.Status
import app.dorberex.desktop.UiPrefs
import app.dorberex.desktop.ago
import app.dorberex.desktop.buildList
import app.dorberex.desktop.canKillShell
import app.dorberex.desktop.fold
import app.dorberex.desktop.headerParts
import app.dorberex.desktop.relTime
import app.dorberex.desktop.shellTitle
import app.dorberex.desktop.spoken
import app.dorberex.desktop.stableMs
import app.dorberex.desktop.urgent
import app.dorberex.desktop.viewCounts
import app.dorberex.protocol.Manage
import app.dorberex.protocol.Sharing
import app.dorberex.protocol.plural

/**
 * Titles for the known values of prefs.view; the title row falls back to the raw view string for
 * any value missing here.
 */
private val VIEW_TITLES = mapOf(
    "all" to "Todas",
    "working" to "Trabajando",
    "pinned" to "Fijadas",
    "shells" to "Shells",
)

/**
 * Recomputes the items, counts and selection from one snapshot of state on each composition.
 * overlay only switches the background between C.panel and C.bg, and titleInset is the start
 * padding of the title text.
 */
@Composable
fun ListPane(state: AppState, modifier: Modifier, titleInset: Dp, overlay: Boolean = false) {
    // Read once per composition and passed to every row, so all relative times drawn in one frame
    // agree with each other.
    val now = System.currentTimeMillis()
    val prefs = state.prefs
    val servers = state.orgSessions()
    val shellsSrc = state.orgShells()
    // remember(state) keeps the same function references across recompositions while state is the
    // same object, so ListInput receives stable lambdas.
    val isOnline = remember(state) { state::isOnline }
    // The label is the raw id whenever serverOf gives null, the server has no saved entry, or the
    // saved name is null.
    val serverName = remember(state) { { id: String -> state.serverOf(id)?.saved?.name ?: id } }
    val query = state.listQuery
    val sub = state.orgView?.sub
    val deleted = state.tombstones
    val loadedAt = state.lastSent
    val visibleKeys = state.nowVisible
    val workspaceOpen = state.shown == null
    val olderShown = state.olderShown
    val dormantOpen = state.dormantOpen
    // Key of the active tab as "agentId|id", or null when no session is active; buildList uses it
    // along with the rest of ListInput.
    val activeTabKey = state.active?.session?.let { "${it.agentId}|${it.id}" }
    val resolve = remember(state) { state::personName }
    // items is both what the LazyColumn draws and the index space used by keyboard jumps and
    // scrolling, so navigation and drawing always agree on positions.
    val items = buildList(ListInput(servers, shellsSrc, isOnline, serverName, prefs, query, sub, deleted,
        loadedAt, now, visibleKeys, workspaceOpen, olderShown, dormantOpen, activeTabKey, resolve))
    // The search query is not among viewCounts' inputs; the figure beside the title is looked up
    // by prefs.view, and a view with no entry shows 0.
    val counts = viewCounts(state.orgSessions(), state.orgShells(), prefs, state.orgView?.sub, serverName, state.tombstones)
    val viewTotal = counts[prefs.view] ?: 0
    // Focus requests from elsewhere bump these counters.
    val searchFR = remember { FocusRequester() }
    val listFR = remember { FocusRequester() }
    // Each bump of the counter restarts the effect; the initial 0 is skipped so composition does
    // not take focus on start, and runCatching absorbs the failure requestFocus raises when the
    // requester is not attached yet.
    LaunchedEffect(state.searchFocus) { if (state.searchFocus > 0) runCatching { searchFR.requestFocus() } }
    // Focusing the list also turns keyboard mode on, which is one of the three conditions ListRow
    // needs before it draws the cursor ring.
    LaunchedEffect(state.listFocus) { if (state.listFocus > 0) runCatching { listFR.requestFocus(); KeyboardMode.on = true } }

    val listState = rememberLazyListState()
    // Only session and shell rows are selectable; headers, labels, footers and empty states are
    // stepped over by keyboard navigation.
    val navigable = items.filter { it is LSession || it is LShell }
    // Seed the selection when nothing valid is selected: prefer the open tab's row, else the first row.
    if (state.listSel == null || navigable.none { it.key == state.listSel }) {
        // The open tab is matched through rowKey against state.shown's key. Example: when the
        // shown key is "sh:a1:dev" and that shell is the third row, it is chosen over the first;
        // when navigable is empty, listSel becomes null.
        val current = navigable.firstOrNull { rowKey(it) == state.shown?.key }?.key ?: navigable.firstOrNull()?.key
        state.listSel = current
    }
    // A counter rather than a flag: each keyboard move increments it, so the delayed-open effect
    // below restarts on every move, even repeated moves to the same row.
    var moved by remember { mutableStateOf(0) }
    // Lets the delayed effect read the navigable list of the latest composition rather than the
    // one captured when the effect started.
    val latest by rememberUpdatedState(navigable)
    // After keyboard moves settle for 200 ms, open the selected row.
    LaunchedEffect(moved) {
        // The first launch happens before any move and must not open anything.
        if (moved == 0) return@LaunchedEffect
        // sel is captured before the delay; a new move within 200 ms cancels and restarts the
        // effect, and the comparison also drops the open when listSel changed by other means.
        // Example: ↓ pressed three times 100 ms apart opens only the third row, 200 ms after the
        // last press.
        val sel = state.listSel
        delay(200)
        if (sel == state.listSel) latest.firstOrNull { it.key == sel }?.let { selectRow(state, it) }
    }
    var listFocused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // onFocusChanged on the outer column reports hasFocus, so state.listPaneFocused is true while
    // the search field, a chip or the list inside it holds focus.
    Column(modifier.background(if (overlay) C.panel else C.bg).onFocusChanged { state.listPaneFocused = it.hasFocus }) {
        // Title row: draggable window area on the panel surface.
        Column(Modifier.fillMaxWidth().background(C.panel)) {
            // LocalDragArea.current is invoked as a wrapper around the title row; the row is one
            // dp shorter than Sz.titleRow and HRule is drawn right below it.
            LocalDragArea.current(Modifier.fillMaxWidth().height(Sz.titleRow - 1.dp)) {
                Row(Modifier.fillMaxSize().padding(start = titleInset), verticalAlignment = Alignment.CenterVertically) {
                    Text(VIEW_TITLES[prefs.view] ?: prefs.view)
                    Spacer(Modifier.width(8.dp))
                    Text("$viewTotal", color = C.muted)
                    Spacer(Modifier.weight(1f))
                    // El menú de la lista: agrupar, sin actividad, marcar vistas, ocultarla.
                    val menuOpen = remember { mutableStateOf(false) }
                    Box {
                        IconBtn(Icons.more, "Opciones de la lista", { menuOpen.value = true })
                        // ListMenuContent receives the same MutableState, so each entry closes the
                        // menu itself after running its action.
                        DarkMenu(menuOpen.value, { menuOpen.value = false }) { ListMenuContent(state, menuOpen) }
                    }
                    Spacer(Modifier.width(8.dp))
                }
            }
            HRule()
        }
        // Search: prompt › on a raised fill; focus adds a green border and caret.
        // The ⌘L hint sits inside the row while the query is empty and unfocused.
        Row(Modifier.fillMaxWidth().height(Sz.header).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // qf mirrors the search field's focus and drives the green border, the prompt colour
            // and whether the ⌘L hint shows.
            var qf by remember { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth().height(30.dp).clip(R.sm).background(C.raised)
                .then(if (qf) Modifier.border(1.dp, C.green.copy(alpha = 0.8f), R.sm) else Modifier).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("›", style = T.prompt.copy(color = if (qf) C.green else C.muted, fontSize = 14.sp))
                Spacer(Modifier.width(8.dp))
                Field(state.listQuery, { state.listQuery = it }, "Buscar sesión, shell, proyecto o servidor",
                    Modifier.weight(1f).onFocusChanged { qf = it.hasFocus },
                    focus = searchFR,
                    // Escape clears the query, then the filter chips, then moves to the list.
                    onEscape = {
                        if (state.listQuery.isNotEmpty()) state.listQuery = ""
                        else if (prefs.chips > 0) state.updatePrefs { it.unfiltered() }
                        else runCatching { listFR.requestFocus() }
                    },
                    onKey = { e: KeyEvent ->
                        if (e.key == Key.DirectionDown) {
                            // Returning true consumes the arrow, so the field does not act on it
                            // while focus moves to the list with keyboard mode on.
                            runCatching { listFR.requestFocus() }
                            KeyboardMode.on = true
                            true
                        } else false
                    })
                if (state.listQuery.isEmpty() && !qf) Kbd("⌘L", KbdTone.Muted)
            }
        }
        // The chip row is drawn only when the organisation has at least one server; with none, the
        // empty state below takes over.
        if (state.orgServers().isNotEmpty()) Filters(state)
        // focusRequester sits ahead of focusable in the chain, so requests on listFR land on this
        // box, which then receives key events itself.
        Box(Modifier.weight(1f).fillMaxWidth().focusRequester(listFR)
            .onFocusChanged { listFocused = it.hasFocus }
            .onPreviewKeyEvent {
                // List navigation keys first; otherwise a printable key starts a search.
                val handled = listKey(state, it, items, navigable, listState, scope) { moved++ }
                if (handled) KeyboardMode.on = true
                // onPreviewKeyEvent runs before children see the key; true from either handler
                // stops it, false lets it continue.
                handled || typeToSearch(state, it, searchFR)
            }
            .focusable()
            .semantics { contentDescription = "$viewTotal" }) {
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = 16.dp)) {
                // Each row receives listFocused, so the cursor ring can show only while this list
                // holds focus.
                items(items) { item -> ListRow(item, state, listFocused, now) }
            }
            // With no servers an add-server prompt is shown; otherwise, when the list is empty, no
            // server is online and at least one status starts with "conectando", a typing line is
            // shown instead.
            if (state.orgServers().isEmpty()) {
                Empty("Sin servidores", "Agregá uno para ver sus sesiones.",
                    modifier = Modifier.padding(start = 12.dp, top = 20.dp)) {
                    TextButton(onClick = { state.openAddServer() }) { Text("Agregar servidor") }
                }
            } else if (items.isEmpty() && state.orgServers().none { it.online } &&
                state.orgServers().any { it.status.startsWith("conectando") }) {
                TypingLine("conectando…", Modifier.padding(start = 12.dp, top = 20.dp))
            }
            // Drawn over the list's end edge and driven by the same listState that keyboard moves
            // scroll.
            VerticalScrollbar(rememberScrollbarAdapter(listState),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
                style = scrollbarStyle())
        }
    }
}

/**
 * Builds the keys SessionRow and ShellRow use for their tabs, "s:<id>" and "sh:<agentId>:<name>",
 * so a row can be matched against state.shown; every other item kind gives null.
 */
private fun rowKey(it: LItem): String? = when (it) {
    is LSession -> "s:${it.s.id}"
    is LShell -> "sh:${it.sh.agentId}:${it.sh.name}"
    else -> null
}

/**
 * A shell row that runs a session selects that session rather than the shell; items that are
 * neither sessions nor shells are ignored.
 */
private fun selectRow(state: AppState, it: LItem) {
    when (it) {
        is LSession -> state.select(it.s)
        is LShell -> if (it.runs != null) state.select(it.runs) else state.selectShell(it.sh)
        else -> Unit
    }
}

/**
 * Navegación del panel izquierdo: solo actúa cuando NO hay un campo de texto con foco.
 * ↑/↓ mueven la selección (⌘ salta al extremo, ⌥ va grupo a grupo); ←/→ pliegan o despliegan
 * el grupo de la fila; Enter abre la fila (⌥+Enter la abre en segundo plano).
 */

private fun listKey(
    state: AppState, e: KeyEvent,
    items: List<LItem>, rows: List<LItem>,
    listState: LazyListState, scope: CoroutineScope,
    onSelectionChange: () -> Unit,
): Boolean {
    // Key-up events, keys typed while a text field has focus and lists with no selectable rows are
    // all left unhandled.
    if (e.type != KeyEventType.KeyDown || state.fieldFocused || rows.isEmpty()) return false
    // Index of the selected row among rows; when listSel is not found, indexOfFirst gives -1 and
    // the clamp turns it into 0, so moves start from the top.
    val cur = rows.indexOfFirst { it.key == state.listSel }.coerceAtLeast(0)
    fun moveTo(index: Int): Boolean {
        // All moves go through moveToRow, which clamps the index, writes listSel, calls
        // onSelectionChange and scrolls.
        return moveToRow(rows, state, onSelectionChange, items, listState, scope, index)
    }
    // A header passes through as itself; any other row yields the nearest header above it in
    // items, or null when no header precedes it, as in a list with no groups.
    fun groupOf(r: LItem) = if (r is LGroup) r else {
        val ri = items.indexOf(r)
        items.subList(0, ri).findLast { it is LGroup } as LGroup?
    }
    return when (e.key) {
        Key.DirectionDown -> when {
            // ⌘↓ jumps to the last selectable row.
            e.isMetaPressed -> moveTo(rows.lastIndex)
            e.isAltPressed -> {
                // at is the row's place in items and next counts from just after it to the next
                // header. Example: row at 4, next header at 9 gives next = 4, target = 9, and the
                // first session or shell at or after 9 is chosen.
                val at = items.indexOf(rows[cur])
                val next = items.drop(at + 1).indexOfFirst { it is LGroup }
                val target = if (next >= 0) at + 1 + next else null
                val r = target?.let { t -> items.drop(t).firstOrNull { it is LSession || it is LShell } }
                // With no later header, or no selectable row after it, the selection goes to the
                // last row.
                if (r != null) moveTo(rows.indexOf(r)) else moveTo(rows.lastIndex)
            }
            else -> moveTo(cur + 1)
        }
        Key.DirectionUp -> when {
            e.isMetaPressed -> moveTo(0)
            e.isAltPressed -> {
                // gi is the current group's header index, or 0 when the row has no group, which
                // leaves no earlier header to find.
                val g = groupOf(rows[cur]); val gi = if (g != null) items.indexOf(g) else 0
                // The header before the current group's, so ⌥↑ lands on the previous group's first
                // row rather than the top of the current group.
                val prevG = items.subList(0, gi).findLast { it is LGroup }
                val r = prevG?.let { pg -> items.drop(items.indexOf(pg)).firstOrNull { it is LSession || it is LShell } }
                // With no earlier group the first row is chosen; plain ↑ and ↓ past either end are
                // clamped by moveToRow and keep the edge row selected.
                moveTo(if (r != null) rows.indexOf(r) else 0)
            }
            else -> moveTo(cur - 1)
        }
        Key.Enter, Key.NumPadEnter -> {
            // rows[cur] is always valid here, since rows is not empty and cur is at least 0.
            val r = rows[cur]
            when {
                // Only session rows are opened in the background, though the key is consumed for
                // any row; the log line carries the name, else the title, cut to 40 characters.
                e.isAltPressed -> { if (r is LSession) { state.openInBackground(r.s); state.log = "abierta en segundo plano · ${(r.s.name ?: r.s.title).take(40)}" }; true }
                // ⌘+Enter no se consume aquí.
                e.isMetaPressed -> false
                else -> { selectRow(state, r); state.keepOpen(); state.run(Action.FocusContent); true }
            }
        }
        // ← folds and → unfolds the group of the selected row; rows with no header above them
        // leave the key unhandled.
        Key.DirectionLeft, Key.DirectionRight -> {
            val g = groupOf(rows[cur]) ?: return false
            val fold = e.key == Key.DirectionLeft
            // Prefs are written only when the wanted state differs from the group's current one,
            // yet the key is consumed either way, so repeated ← on a folded group does nothing
            // visible.
            if (fold != g.collapsed) state.updatePrefs { p -> toggleGroup(fold, g, p) }
            true
        }
        else -> false
    }
}

/**
 * Busca instantánea al escribir fuera de un campo: cualquier carácter imprimible
 * sin ⌘/Ctrl/⌥ arranca la búsqueda, conserva ese carácter y enfoca el campo de búsqueda.
 */

private fun typeToSearch(state: AppState, e: KeyEvent, search: FocusRequester): Boolean {
    // Only key-down events start a search, so the matching key-up does not add the character
    // twice.
    if (e.type != KeyEventType.KeyDown) return false
    if (e.isMetaPressed || e.isCtrlPressed || e.isAltPressed) return false
    val cp = e.utf16CodePoint
    // Tab, space and every code point below it, 127, 0xFFFF and other ISO control characters are
    // refused, so space cannot start a search and such keys fall through.
    if (e.key == Key.Tab || cp <= 32 || cp == 127 || cp == 0xFFFF || Character.isISOControl(cp)) return false
    // Character.toChars gives one or two UTF-16 chars for the code point, so characters outside
    // the basic plane are appended whole; the typed character is kept before focus moves to the
    // field.
    state.listQuery += String(Character.toChars(cp))
    runCatching { search.requestFocus() }
    return true
}

/** Scrollbar fino: se atenúa en reposo y se acentúa al pasar el ratón. */
@Composable
fun scrollbarStyle(): ScrollbarStyle = ScrollbarStyle(
    minimalHeight = 24.dp,
    thickness = 6.dp,
    shape = R.full,
    hoverDurationMillis = 120,
    unhoverColor = C.text.copy(alpha = 0.18f),
    hoverColor = C.text.copy(alpha = 0.40f),
)

/**
 * Callers own the open flag and must clear it in onDismiss; this only adds the raised fill and the
 * rounded border to DropdownMenu.
 */
@Composable
fun DarkMenu(open: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    DropdownMenu(
        expanded = open, onDismissRequest = onDismiss,
        modifier = Modifier.background(C.raised).border(1.dp, C.border2, R.md),
        content = content,
    )
}

/**
 * A 26dp row that hands its label, check mark, optional lead and key hint to MenuItemContent;
 * enabled reaches both the click and the text colour.
 */
@Composable
fun MenuItem(
    text: String,
    checked: Boolean = false,
    keys: String? = null,
    enabled: Boolean = true,
    lead: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { MenuItemContent(lead, text, enabled, keys, checked) },
        onClick = onClick, enabled = enabled,
        modifier = Modifier.height(26.dp),
    )
}

@Composable
private fun Filters(state: AppState) {
    val p = state.prefs
    val sessions = state.orgSessions()
    val servers = state.orgServers()
    // Filtros: Servidor siempre; Agente y Proyecto salvo en la vista de shells; Dueño sólo en Equipo.
    val dims = ArrayList<Dim>()
    // Chip text maps selected agent ids to saved server names; ids with no matching server drop
    // out of the text but stay in p.servers and keep filtering.
    dims.add(Dim("Servidor", p.servers.mapNotNull { id -> servers.find { it.saved.agentId == id }?.saved?.name }, servers.map { it.saved.agentId to it.saved.name }, p.servers,
        { id -> onServerToggle(state, id) }, { clearServers(state) }))
    if (p.view != "shells") {
        // Agents are ordered by how many sessions use them, most first, and "shell" is appended
        // last as a pseudo-agent labelled Shells. Example: sessions with agents a, b, a give a, b,
        // shell.
        val agentsList = (sessions.map { it.agent }.distinct()
            .sortedByDescending { a -> sessions.count { it.agent == a } } + "shell")
        dims.add(Dim("Agente", p.agents.map { if (it == "shell") "Shells" else Agents.name(it) }, agentsList.map { it to (if (it == "shell") "Shells" else Agents.name(it)) }, p.agents,
            { id -> onAgentToggle(state, id) }, { clearAgents(state) },
            { id -> AgentIcon(id) }))
        // Projects are ordered by their newest session, most recent first; maxOf always sees at
        // least one session, since each project comes from one.
        val projects = sessions.mapNotNull { it.project }.distinct().sortedByDescending { pr -> sessions.filter { it.project == pr }.maxOf { it.lastMs } }
        dims.add(Dim("Proyecto", p.projects.toList(), projects.map { it to it }, p.projects,
            { id -> onProjectToggle(state, id) }, { clearProjects(state) }))
        // Dueño sólo en Equipo; top-level, junto a Servidor/Agente/Proyecto.
        if (state.orgView != null) {
            // Owner options pair a stored key with its label; selected keys that match no option
            // are left out of the chip text.
            val opts = listOf("mine" to "Mías", "shared" to "Compartidas conmigo", "team" to "Del equipo")
            dims.add(Dim("Dueño", p.owners.mapNotNull { o -> opts.find { it.first == o }?.second }, opts, p.owners,
                { id -> onOwnerToggle(state, id) },
                { clearOwners(state) }))
        }
    }
    // The chip row has the fixed height Sz.filters; filtersContent reads this box's maxWidth to
    // decide how many chips fit.
    BoxWithConstraints(Modifier.fillMaxWidth().height(Sz.filters).padding(horizontal = 12.dp)) { filtersContent(dims) }
}

// Chip that summarises the filters that did not fit and opens them in a dark menu.
@Composable
private fun MoreFilters(rest: List<Dim>) {
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The chip names how many dimensions did not fit, e.g. two left out reads "+2 filtros",
        // and is always drawn unselected.
        Chip("+${rest.size} filtros", false, { open.value = true })
        DarkMenu(open.value, { open.value = false }) { moreFiltersContent(rest) }
    }
}

// Adds the value when it is missing, removes it when it is present.
private fun Set<String>.toggle(v: String) = if (v in this) this - v else this + v

// Filter chip that shows the label, the single selected value or the first value plus a count,
// and opens a menu to toggle the options.
@Composable
private fun FilterChip(
    label: String,
    values: List<String>,
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    icon: (@Composable (String) -> Unit)? = null,
) {
    val open = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Example: values a, b, c read "a +2"; no values shows the dimension label and one value
        // shows that value alone.
        val text = when (values.size) {
            0 -> label
            1 -> values[0]
            else -> "${values[0]} +${values.size - 1}"
        }
        // The chip shows as active when any value is selected and receives onClear.
        Chip(text, values.isNotEmpty(), { open.value = true }, onClear)
        DarkMenu(open.value, { open.value = false }) {
            // Each option is a value and label pair; the check mark follows membership in
            // selected, and a click toggles without closing the menu, so several values can be
            // picked in one visit.
            options.forEach { (value, l) ->
                val on = value in selected
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onToggle(value) }
                        .padding(horizontal = 8.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    icon?.invoke(value)
                    Text(l, color = C.text, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.weight(1f))
                    if (on) Text("✓", color = C.green, fontSize = 12.sp, fontFamily = mono)
                }
            }
            // Limpiar appears only while something is selected and, unlike option clicks, also
            // closes the menu.
            if (selected.isNotEmpty()) Text(
                "Limpiar",
                color = C.text2,
                fontSize = 12.sp,
                fontFamily = sans,
                modifier = Modifier.clickable {
                    onClear()
                    open.value = false
                }.padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

// One row of the list; while the list has keyboard focus, the selected row wears the cursor ring.
@Composable
fun ListRow(item: LItem, state: AppState, focused: Boolean, now: Long) {
    // The ring needs all three: list focus, KeyboardMode.on and this row's key equal to listSel.
    val cursor = focused && KeyboardMode.on && item.key == state.listSel
    // Increase-contrast swaps the translucent green ring for the text colour.
    Box(Modifier.drawWithContent(CursorRing(cursor, if (A11y.increaseContrast) C.text else C.green.copy(alpha = 0.85f)))) {
        ListItemView(state, item, now)
    }
}

// Draws one row of the list pane, choosing the layout from the kind of item.
@Composable
private fun ListItemView(state: AppState, item: LItem, now: Long) {
    // Each LItem kind maps to one layout; sessions, shells, group headers and the shells header
    // hand off to their own composables.
    when (item) {
        is LFilterLine ->
            Row(
                Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    buildAnnotatedString {
                        // Example: shown = 3 and total = 12 read "Mostrando 3 de 12" followed by
                        // the noun, with only the 3 in the text colour.
                        append("Mostrando "); withStyle(SpanStyle(color = C.text)) { append("${item.shown}") }
                        append(" de ${item.total} ${item.noun}")
                    }, style = T.caption)
                Spacer(Modifier.width(8.dp))
                // Clears the query and every chip in a single click.
                val clear = remember(state) { { state.listQuery = ""; state.updatePrefs { it.unfiltered() } } }
                Text("Limpiar", Modifier.click(onClick = clear, shape = R.xs).padding(horizontal = 4.dp),
                    style = T.caption.copy(color = C.text2))
            }
        is LGhost -> {
            // Names an open session that the current query or chips hide; clicking clears both.
            val clear = remember(state) {
                {
                    state.listQuery = ""
                    state.updatePrefs { it.unfiltered() }
                }
            }
            Row(
                Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = clear).padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Abierta: ${item.s.name ?: item.s.title} (fuera del filtro)", style = T.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        is LLabel ->
            Row(
                Modifier.fillMaxWidth().height(Sz.section).padding(start = 12.dp, top = 6.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Labels whose key starts with "srv:" render as per-server headers; any other
                // label uses SectionTitle, in coral when item.coral is set.
                if (item.key.startsWith("srv:")) {
                    // Per-server header: server name plus its session count.
                    Text(item.text, Modifier.weight(1f, fill = false), style = T.groupTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(" · ${item.count}", style = T.meta)
                } else SectionTitle(item.text, item.count, if (item.coral) C.coral else C.muted)
            }
        is LNeedsInNow -> {
            // Shows Ahora, moves the focus region there and preselects the first needing entry, or
            // null when the list of needs is empty.
            val go = remember(state) {
                { state.showNow(); state.focusRegion = "now"; state.nowSel = state.now().needs.firstOrNull()?.key }
            }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = go).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusGlyph(Status.Permission); Spacer(Modifier.width(8.dp))
                // plural chooses the singular or plural phrase from item.n.
                Text(plural(item.n, "te necesita", "te necesitan"), style = T.meta.copy(color = C.coral))
                Text(" · en Ahora", style = T.meta); Spacer(Modifier.width(6.dp)); Kbd("⌘1", KbdTone.Muted)
            }
        }
        is LNeedsMore -> {
            val open = remember(state) { { state.showNow() } }
            Row(Modifier.fillMaxWidth().height(32.dp).padding(horizontal = 6.dp).click(onClick = open).padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ver las ${item.n} en Ahora", style = T.callout.copy(color = C.text2))
                Spacer(Modifier.width(6.dp)); Kbd("⌘1", KbdTone.Muted)
            }
        }
        is LOutside -> {
            val open = remember(state) { { state.showNow() } }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = open).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusGlyph(Status.Permission); Spacer(Modifier.width(8.dp))
                Text("${item.n} más fuera del filtro · ", style = T.meta)
                Text("Ver", style = T.meta.copy(color = C.text2))
            }
        }
        is LSession -> SessionRow(state, item, now)
        is LShellsHead -> ShellsHead(state, item)
        is LShell -> ShellRow(state, item.sh, item.suffix, item.runs, now)
        is LShellsMore -> {
            // This callback is remembered on state alone. item.n only feeds the label text. All the
            // shells are in the shells view.
            val open = remember(state) { { state.updatePrefs { it.copy(view = "shells") } } }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = open).padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ver las ${item.n} shells", style = T.callout.copy(color = C.text2))
            }
        }
        is LShellsFoot -> Spacer(Modifier.height(6.dp))
        is LGroup -> GroupHeader(state, item)
        is LOlder -> {
            // Each click adds 20 to the group's olderShown count, starting from 0 when the group
            // has no entry, and assigns a new map rather than changing the old one. Example: 20
            // becomes 40.
            val more = remember(state, item) {
                { state.olderShown = state.olderShown + (item.group to ((state.olderShown[item.group] ?: 0) + 20)) }
            }
            Row(Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = more).padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("+${item.n} anteriores", style = T.callout.copy(color = C.text2))
            }
        }
        is LLoteHead -> {
            // Opens the batch by its id; the title is ellipsised and the count stays visible after
            // it.
            val open = remember(state, item) { { state.openLote(item.id) } }
            Row(Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 6.dp).click(onClick = open).padding(start = 24.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(item.titulo, Modifier.weight(1f, fill = false), style = T.meta.copy(color = C.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(" · ${item.n}", style = T.meta)
            }
        }
        // A chain row: the session when it has one, else the node's place in the chain.
        is LCadena -> if (item.row != null) SessionRow(state, item.row, now) else
            Text(listOfNotNull(item.relacion.ifEmpty { null }, item.miga ?: item.nodo.label).joinToString(SEP),
                Modifier.fillMaxWidth().padding(start = 30.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
                style = T.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Collapsible header; clicking it toggles state.dormantOpen.
        is LDormantHead -> {
            // The same flag is flipped by the list menu's activity entry, so the header and the
            // menu label stay in step.
            val toggle = remember(state) {
                { state.dormantOpen = !state.dormantOpen }
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).height(Sz.section).padding(horizontal = 6.dp)
                    .click(onClick = toggle).padding(start = 9.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron points down while the section is open.
                Ico(if (item.open) Icons.chevronDown else Icons.chevron, C.muted, 12.dp); Spacer(Modifier.width(8.dp))
                SectionTitle("Sin actividad reciente · ${plural(item.n, "proyecto", "proyectos")}")
            }
        }
        is LDormant -> {
            val view = remember(state, item) {
                {
                    // The chips are cleared and the group's title is searched: a search lists every
                    // group whole, with no activity cut.
                    state.updatePrefs { it.unfiltered() }
                    state.listQuery = item.title
                }
            }
            Row(
                Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 6.dp).click(onClick = view).padding(start = 24.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.title, Modifier.weight(1f), style = T.groupTitle.copy(color = C.text2, fontWeight = FontWeight(500)),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The group's session count and the relative time of its newest activity, both
                // measured against the frame's shared now.
                Text("${item.count} · ${relTime(item.lastMs, now)}", style = T.meta)
            }
        }
        is LEmpty -> Empty(item.title, item.body, modifier = Modifier.padding(start = 12.dp, top = 24.dp, end = 12.dp)) {
            val showAll = remember(state) {
                {
                    // When a text query is active, this clears only the query and leaves the
                    // filters as they are. Filters are reset only when there is no query, so
                    // getting back to the full list can take two clicks.
                    if (state.listQuery.isNotEmpty()) state.listQuery = ""
                    else state.updatePrefs { it.unfiltered() }
                }
            }
            // Without a search or chips to clear no button is drawn, and showAll is never invoked.
            if (item.clear) {
                Text(
                    "Limpiar filtros", Modifier.click(onClick = showAll)
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    style = T.callout.copy(color = C.text2),
                )
            }
        }
    }
}

/**
 * Header of the shells section: clicking flips prefs.shellsOpen; closed it previews the shell
 * titles in one line, open it offers a button for a new shell.
 */
@Composable
private fun ShellsHead(state: AppState, h: LShellsHead) {
    val toggle = remember(state) {
        { state.updatePrefs { it.copy(shellsOpen = !it.shellsOpen) } }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .height(Sz.section)
            .padding(horizontal = 6.dp)
            .click(onClick = toggle)
            .padding(start = 9.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(if (h.open) Icons.chevronDown else Icons.chevron, C.muted, 12.dp)
        Spacer(Modifier.width(8.dp))
        SectionTitle("Shells", h.n)
        // Indicador "N en uso"
        if (h.inUse > 0) {
            Text(
                " \u00b7 ${h.inUse} en uso",
                style = T.section.copy(color = C.green),
                maxLines = 1,
            )
        }
        // While closed, the remaining width goes to h.titles on a single ellipsised line.
        if (!h.open) {
            Spacer(Modifier.width(8.dp))
            Text(
                h.titles,
                modifier = Modifier.weight(1f),
                style = T.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Spacer(Modifier.weight(1f))
            // Remembered on state, so the button's handler is stable across recompositions.
            val newShell = remember(state) { { state.newShellHere() } }
            Row(
                Modifier
                    .click(onClick = newShell, shape = R.xs)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico(Icons.plus, C.text2, 11.dp)
                Spacer(Modifier.width(4.dp))
                Text("Nueva", style = T.caption.copy(color = C.text2))
            }
        }
    }
}

/**
 * Draws one session row inside RowShell and derives its open, selected and pinned looks from
 * state.
 */
@Composable
internal fun SessionRow(state: AppState, item: LSession, now: Long) {
    val s = item.s
    val st = item.st
    val server = state.serverOf(s.agentId)
    // A session whose server is unknown counts as up.
    val down = server?.down() ?: false
    // Same form rowKey produces, so this row, state.active and state.shown share one key.
    val tabKey = "s:" + s.id
    // Open means the active tab is this session and no preview is showing.
    val open = state.active?.key == tabKey && state.preview == null
    val selected = state.shown?.key == tabKey
    // Pinned when the session carries the flag or its key is in the prefs pins.
    val pinned = s.pinned || s.key in state.prefs.pins
    // A single click sets the focus region to the list before selecting; a double click opens the
    // session and then moves the region to the workspace.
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
    ) {
        sessionRowContent(st, down, item, s, state, now, pinned, selected)
    }
}

/**
 * Texto de una fila de sesión para leer a voz: título, agente, estado, servidor,
 * proyecto, rama, antigüedad y si está abierta, separados por comas.
 */
fun spokenRow(
    state: AppState,
    s: Session,
    st: Status,
    act: Boolean,
    open: Boolean,
    now: Long,
): String = listOfNotNull(
    s.name ?: s.title,
    Agents.name(s.agent),
    if (st.urgent && !act) s.waitsFor(state) else st.spoken().lowercase(),
    s.server,
    s.project,
    s.branch?.let { "rama $it" },
    ago(s.stableMs(state.lastSent), now).replace("min", "minutos").takeIf { it.isNotEmpty() },
    if (open) "abierta" else null,
).joinToString(", ")

/** A qué espera: abierta fuera de tmux, o a la persona dueña de la sesión compartida. */
fun Session.waitsFor(state: AppState): String =
    if (control == "outside") "abierta fuera de tmux"
    else "espera a ${state.personName(share?.owner) ?: "otra persona"}"

// ── Accesos del menú contextual ───────────────────────────────────────────────

/** El menú contextual de una fila de sesión; solo incluye las acciones que aplican. */
fun sessionMenu(state: AppState, s: Session, st: Status, act: Boolean): List<ContextMenuItem> = listOfNotNull(
    ContextMenuItem("Abrir") { state.openSession(s) },
    ContextMenuItem("Abrir en segundo plano") { state.openInBackground(s) },
    if (s.control == "tmux") ContextMenuItem("Ver en la terminal") {
        // showTerminal is called only after openSession, and is skipped when state.active is null
        // at that point.
        state.openSession(s)
        state.active?.let { state.showTerminal(it) }
    } else null,
    if (st == Status.Permission && act) ContextMenuItem("Permitir") { state.permit(s) } else null,
    if (st == Status.Permission && act) ContextMenuItem("Rechazar") { state.reject(s) } else null,
    if ((st == Status.Question || st == Status.Done) && act) ContextMenuItem("Responder…") {
        // replyFocus is incremented after the session is opened, in the same counter style as
        // searchFocus and listFocus.
        state.openSession(s)
        state.replyFocus++
    } else null,
    if (st == Status.Working && act) ContextMenuItem("Interrumpir") { state.interrupt(s) } else null,
    ContextMenuItem(if (s.pinned || s.key in state.prefs.pins) "Desfijar" else "Fijar") { state.togglePin(s) },
    if (st == Status.Done) ContextMenuItem("Marcar como vista") { state.markShown(s) } else null,
    if (Sharing.canShare(state.orgView, s.share)) ContextMenuItem("Compartir…") {
        // shareNote is cleared before shareFor is set.
        state.shareNote = null
        state.shareFor = s
    } else null,
    if (state.canRename(s)) ContextMenuItem("Renombrar…") { state.askRename(s) } else null,
    if (state.canArchive(s) && Manage.archiveBlocked(s.agent, s.live) == null)
        ContextMenuItem("Archivar") { state.archive(s) } else null,
    ContextMenuItem("Copiar comando para retomar") { copy(resumeCommand(s)) },
    if (s.cwd != null) ContextMenuItem("Copiar ruta") { copy(s.cwd ?: "") } else null,
    ContextMenuItem("Copiar id") { copy(s.id) },
    if (s.project != null) ContextMenuItem("Filtrar por este proyecto") { state.updatePrefs { withOnlyProject(s, it) } } else null,
    ContextMenuItem("Filtrar por este servidor") { state.updatePrefs { withOnlyAgent(s, it) } },
)

/**
 * Añade [t] resaltando las palabras de la búsqueda. Se busca en la versión
 * plegada de [t] y sus índices se aplican al texto tal como es.
 */
fun AnnotatedString.Builder.highlight(t: String, words: List<String>, base: Color = C.muted) {
    // Matches are searched in f and then cut out of t at the same indices.
    val f = fold(t)
    var i = 0
    while (i < t.length) {
        // At each step the earliest match from i onwards wins; minByOrNull keeps the first of
        // equal minima, so an earlier word in the list wins a tie. Example: t "Hola mundo", words
        // ["mun"], i = 0 gives hit (5, 3).
        val hit = words.mapNotNull { w -> f.indexOf(w, i).takeIf { it >= 0 }?.let { it to w.length } }
            .minByOrNull { it.first } ?: break
        // Continuing the example, "Hola " goes in muted and "mun" in bold on the selection fill.
        if (hit.first > i) withStyle(SpanStyle(color = base)) { append(t.substring(i, hit.first)) }
        withStyle(SpanStyle(color = C.text, fontWeight = FontWeight.SemiBold, background = C.selText)) {
            append(t.substring(hit.first, hit.first + hit.second))
        }
        // i jumps past the match, 8 in the example, so matches never overlap and the scan always
        // moves forward.
        i = hit.first + hit.second
    }
    // The tail after the last match, "do" in the example, goes in the base colour.
    if (i < t.length) withStyle(SpanStyle(color = base)) { append(t.substring(i)) }
}

/**
 * Draws one shell row inside RowShell; a shell with a running session forwards clicks and double
 * clicks to that session.
 */
@Composable
fun ShellRow(state: AppState, sh: Shell, suffix: String?, runs: Session?, now: Long) {
    // Same key form rowKey builds, so the shell's tab, state.shown and the list selection match.
    val key = "sh:${sh.agentId}:${sh.name}"
    // Open only when this shell is the active tab and no preview is showing.
    val open = state.active?.key == key && state.preview == null
    RowShell(open = open, selected = state.shown?.key == key,
        // Selecting targets the shell's live session when one runs; otherwise the shell itself.
        onClick = { if (runs != null) state.select(runs) else state.selectShell(sh) },
        onDouble = { if (runs != null) state.openSession(runs) else state.openShell(sh) },
        label = "Shell en ${shellTitle(sh.cwd, sh.name)}",
        menu = {
            listOfNotNull(
                ContextMenuItem("Abrir") { state.openShell(sh) },
                ContextMenuItem("Archivos de la carpeta") { state.openFiles(sh.agentId, sh.cwd) },
                ContextMenuItem("Copiar ruta") { copy(sh.cwd ?: "~") },
                ContextMenuItem("Copiar comando") { copy("tmux attach -t ${sh.name}") },
                if (canKillShell(sh, state.orgView?.sub, state.orgView?.role)) ContextMenuItem("Finalizar shell…") { state.killShellFor = sh } else null,
            )
        }) { shellRowContent(sh, now, runs, suffix) }
}

// Moves the keyboard selection to row j (clamped) and, when that row isn't fully visible,
// scrolls it into view with a 3-row lead; the scroll is instant when reduced motion is on.
private fun moveToRow(
    rows: List<LItem>,
    state: AppState,
    onMove: () -> Unit,
    items: List<LItem>,
    listState: LazyListState,
    scope: CoroutineScope,
    j: Int,
): Boolean {
    // The index is clamped into range, so -1 becomes 0 and rows.size becomes the last index; with
    // no rows the key still counts as handled.
    val r = rows.getOrNull(j.coerceIn(0, (rows.size - 1).coerceAtLeast(0))) ?: return true
    // listSel is written before onMove, so the delayed open reads the new selection.
    state.listSel = r.key; onMove()
    // The LazyColumn indexes items, not rows, so the scroll target is the row's place among all
    // items.
    val idx = items.indexOf(r)
    // A row counts as visible only when it lies fully inside the viewport; a partly cut row also
    // triggers a scroll.
    if (listState.layoutInfo.visibleItemsInfo.none { it.index == idx && it.offset >= 0 && it.offset + it.size <= listState.layoutInfo.viewportEndOffset })
        // The target leads by three items so some context shows above the row. Example: idx 10
        // scrolls to 7; idx 2 scrolls to 0.
        scope.launch { val to = (idx - 3).coerceAtLeast(0); if (A11y.reduceMotion) listState.scrollToItem(to) else listState.animateScrollToItem(to) }
    return true
}

// The group a row sits under: the nearest header above it.
private fun groupOfRow(items: List<LItem>, r: LItem): LGroup? =
    items.subList(0, items.indexOf(r).coerceAtLeast(0)).lastOrNull { it is LGroup } as? LGroup

// Width of t measured as a single unwrapped line in the meta style.
private fun metaTextWidth(measurer: TextMeasurer, t: String): Int =
    measurer.measure(t, T.meta, softWrap = false, maxLines = 1).size.width

/** Pliega o despliega el grupo `g` en las preferencias. */
private fun toggleGroup(fold: Boolean, g: LGroup, p: UiPrefs): UiPrefs =
    p.copy(collapsed = if (fold) p.collapsed + g.group else p.collapsed - g.group)

// Content of the list menu: grouping, visibility and seen-state actions.
// Every entry closes the menu after running its action.
@Composable
internal fun ColumnScope.ListMenuContent(state: AppState, openState: MutableState<Boolean>) {
  // Each onClick is remembered on state alone, and every entry writes openState to false after its
  // action.
  val p = state.prefs
  MenuItem(
    "Agrupar por proyecto", p.groupBy == "project",
    onClick = remember(state) { {
      // The check mark on each grouping entry follows p.groupBy, so only the active grouping is
      // ticked.
      state.updatePrefs { it.copy(groupBy = "project") }; openState.value = false
    } },
  )
  MenuItem(
    "Agrupar por servidor", p.groupBy == "server",
    onClick = remember(state) { {
      state.updatePrefs { it.copy(groupBy = "server") }; openState.value = false
    } },
  )
  HorizontalDivider(color = C.border)
  // The label follows state.dormantOpen, the same flag the section header flips.
  MenuItem(
    if (state.dormantOpen) "Ocultar sin actividad reciente" else "Mostrar sin actividad reciente",
    onClick = remember(state) { { state.dormantOpen = !state.dormantOpen; openState.value = false } },
  )
  MenuItem(
    "Marcar todas como vistas",
    onClick = remember(state) { { state.markAllSeen(); openState.value = false } },
  )
  // The entry runs Action.ToggleList, the action bound to the ⌃⌘L hint shown beside it, and its
  // label follows p.listHidden.
  MenuItem(
    if (p.listHidden) "Mostrar lista" else "Ocultar lista", keys = "⌃⌘L",
    onClick = remember(state) { { state.run(Action.ToggleList); openState.value = false } },
  )
}

// Menu row: check mark, optional lead, label and key hint.
@Composable
private fun MenuItemContent(
    lead: @Composable (() -> Unit)?,
    text: String,
    enabled: Boolean,
    keys: String?,
    checked: Boolean,
) {
    // Lays out the fixed check column, the optional lead plus 8dp gap, the label and the key hint.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Leading check column (16dp).
        Box(Modifier.width(16.dp)) {
            if (checked) Ico(Icons.check, C.text, 12.dp)
        }
        if (lead != null) {
            lead()
            Spacer(Modifier.width(8.dp))
        }
        // fill = false lets a short label take only its own width while a long one is capped and
        // ellipsised, so the key hint keeps its space.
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

/**
 * Each toggle helper flips one id in its prefs set with Set.toggle, and each clear helper empties
 * the set; all write through updatePrefs.
 */
private fun onServerToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(servers = it.servers.toggle(a)) }
}

private fun clearServers(state: AppState) {
    state.updatePrefs { it.copy(servers = emptySet()) }
}

/**
 * "shell" is toggled here like any agent id, since Filters offers it as an agent option.
 */
private fun onAgentToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(agents = it.agents.toggle(a)) }
}

private fun clearAgents(state: AppState) {
    state.updatePrefs { it.copy(agents = emptySet()) }
}

// Projects and owners are persisted sets like servers and agents.
private fun onProjectToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(projects = it.projects.toggle(a)) }
}

private fun clearProjects(state: AppState) {
    state.updatePrefs { it.copy(projects = emptySet()) }
}

private fun onOwnerToggle(state: AppState, a: String) {
    state.updatePrefs { it.copy(owners = it.owners.toggle(a)) }
}

private fun clearOwners(state: AppState) {
    state.updatePrefs { it.copy(owners = emptySet()) }
}

/**
 * Width-adaptive filter row. The available width decides how many chips fit on one row;
 * when not all fit, the highest-ranked dimensions are shown and the rest go to the
 * overflow menu.
 */
@Composable
private fun BoxWithConstraintsScope.filtersContent(dims: List<Dim>) {
    // Example: 400dp shows every dimension, 300dp shows two and 200dp shows one; the ones left out
    // go to the +N chip.
    val n = when {
        maxWidth >= 330.dp -> dims.size
        maxWidth >= 250.dp -> 2
        else -> 1
    }
    // When not all fit, DimValuesComparator moves dimensions with selections first before the cut,
    // so active filters stay visible.
    val shown = if (n >= dims.size) dims else dims.sortedWith(DimValuesComparator()).take(n)
    // rest keeps the order of dims, which is the order the overflow menu lists them in.
    val rest = dims - shown.toSet()
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Kept chips are drawn in their original order. Example: at 300dp with only Proyecto
        // selected, Proyecto and Servidor are kept and drawn as Servidor then Proyecto.
        for (d in dims.filter { it in shown }) FilterChip(d.label, d.values, d.options, d.selected, d.toggle, d.clear, d.icon)
        if (rest.isNotEmpty()) MoreFilters(rest)
    }
}

// Overflow menu body: one titled section per dimension, with a toggle item per option.
@Composable
private fun ColumnScope.moreFiltersContent(rest: List<Dim>) {
    // One titled section per hidden dimension, with a divider between sections but not before the
    // first.
    rest.forEachIndexed { i, d ->
        if (i > 0) HorizontalDivider(color = C.border)
        Box(Modifier.padding(start = 12.dp, top = 6.dp, bottom = 2.dp)) { SectionTitle(d.label) }
        for ((k, v) in d.options) {
            // Keyed on the dimension and the option key; a click toggles the value and leaves the
            // menu open.
            val toggleKey = remember(d, k) { { d.toggle(k) } }
            MenuItem(v, k in d.selected, lead = d.icon?.let { ic -> @Composable { ic(k) } }, onClick = toggleKey)
        }
    }
}

/**
 * The tip text depends on state.nowVisible, naming Ahora when it is true and Te necesitan
 * otherwise; its body is the coral needs count.
 */
@Composable
private fun TipLabel(state: AppState, g: LGroup) {
    Tip(if (state.nowVisible) "Está en Ahora" else "Está en Te necesitan") { tipBody(g) }
}

@Composable
private fun CountText(g: LGroup) { Text("${g.count}", maxLines = 1, style = T.meta) }

@Composable
private fun ShellsRow(g: LGroup) {
    // The shell icon is green when any shell in the group is in use, muted otherwise.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Ico(Icons.shell, if (g.shellsInUse) C.green else C.muted, 11.dp)
        Text(" ${g.shells}", maxLines = 1, style = T.meta)
    }
}

@Composable
private fun WorkingRow(g: LGroup) {
    // Working glyph followed by the number of working sessions in the group.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusGlyph(Status.Working, size = 8.dp)
        Text(" ${g.working}", maxLines = 1, style = T.meta)
    }
}

// The needs part: the coral count of sessions in the group that need you.
@Composable
private fun tipBody(g: LGroup) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusGlyph(Status.Permission, size = 8.dp)
        Text(" ${g.needs}", maxLines = 1, style = T.meta.copy(color = C.coral))
    }
}

// Group header row: measures each count label and keeps only the parts that fit the width.
@Composable
private fun BoxWithConstraintsScope.GroupHeaderRow(g: LGroup, state: AppState) {
    // Works in pixels: every width comes from the text measurer or a dp rounded with the current
    // density, and is compared to constraints.maxWidth.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Width budgeted for the glyph in front of the needs, working and shells counts.
    val glyph = with(density) { 11.dp.roundToPx() }
    // Width of each part in priority order; null when the part is not shown at all
    val widths = listOf(
        if (g.needs > 0) glyph + metaTextWidth(measurer, " ${g.needs}") else null,
        metaTextWidth(measurer, g.count.toString()),
        if (g.working > 0) glyph + metaTextWidth(measurer, " ${g.working}") else null,
        if (g.shells > 0) glyph + metaTextWidth(measurer, " ${g.shells}") else null,
        if (g.older > 0 && !g.collapsed) {
            // The older link's width includes 8dp for its padding, 4dp on each side.
            metaTextWidth(measurer, "+${g.older} anteriores") + with(density) { 8.dp.roundToPx() }
        } else null,
    )
    // headerParts receives the widths in priority order, null for absent parts, plus the separator
    // width, an 8dp gap and the available width; it returns the indices to draw, 0 to 3 for needs,
    // count, working and shells and 4 for the older link.
    val keep = headerParts(
        widths,
        metaTextWidth(measurer, " \u00b7 "),
        with(density) { 8.dp.roundToPx() },
        constraints.maxWidth,
    )
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val parts = ArrayList<@Composable () -> Unit>()
        if (0 in keep) parts.add { TipLabel(state, g) }
        if (1 in keep) parts.add { CountText(g) }
        if (2 in keep) parts.add { WorkingRow(g) }
        if (3 in keep) parts.add { ShellsRow(g) }
        // Separators go only between kept parts. Example: keep {0, 1, 3} draws needs · count ·
        // shells.
        parts.forEachIndexed { i, p ->
            if (i > 0) Text(" \u00b7 ", maxLines = 1, style = T.meta)
            p()
        }
        // Pushes the older link to the end while keeping at least 8dp between it and the counts.
        Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
        if (4 in keep) {
            Text(
                "+${g.older} anteriores",
                Modifier.click(
                    remember(state, g) {
                        {
                            state.olderShown = state.olderShown +
                                (g.group to ((state.olderShown[g.group] ?: 0) + 20))
                        }
                    },
                    shape = R.xs,
                ).padding(4.dp, 4.dp),
                maxLines = 1,
                style = T.meta,
            )
        }
    }
}

/**
 * The whole header row toggles the group; the chevron, the title capped at 200dp and the counts
 * that fit share the row.
 */
@Composable
private fun GroupHeader(state: AppState, g: LGroup) {
    // Passes !g.collapsed as the fold flag, so a collapsed group is removed from prefs.collapsed
    // and an open one is added.
    val collapse = { state.updatePrefs { toggleGroup(!g.collapsed, g, it) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Sz.group)
            .padding(horizontal = 6.dp)
            .click(collapse)
            .padding(start = 9.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron points right while the group is collapsed.
        Ico(if (g.collapsed) Icons.chevron else Icons.chevronDown, C.muted, size = 12.dp)
        Spacer(Modifier.width(12.dp))
        // Capped at 200dp so a long title cannot push the counts off the row.
        Text(
            text = g.title,
            style = T.groupTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 200.dp),
        )
        // The counts get the remaining width through weight(1f), and BoxWithConstraints hands that
        // width to GroupHeaderRow.
        Spacer(Modifier.width(8.dp))
        // The counts that fit the width left after the title and spacers.
        BoxWithConstraints(modifier = Modifier.weight(1f)) { GroupHeaderRow(g, state) }
    }
}

// Replaces the row's child semantics with a single selectable button.
private fun Modifier.rowSemantics(label: String, active: Boolean): Modifier =
    this.clearAndSetSemantics {
        contentDescription = label
        role = Role.Button
        selected = active
    }

// --------------------------------------------------------------------------
// RowShell — a row with selected / open states
// --------------------------------------------------------------------------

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
    // Each row keeps its own context menu state across recompositions.
    val menuState = remember { ContextMenuState() }
    if (menuOpen) {
        LaunchedEffect(Unit) {
            menuState.status = ContextMenuState.Status.Open(Rect.Zero)
        }
    }
    // items is a function, so the menu list is built when the menu opens and reflects the state at
    // that moment.
    ContextMenuArea(items = menu, state = menuState) {
        Box(modifier = Modifier.fillMaxWidth().height(height)) {
            // 2dp open marker along the row's start edge.
            if (open) {
                Box(
                    Modifier
                        .padding(start = 2.dp, top = 8.dp, bottom = 8.dp)
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(C.green, R.full),
                )
            }
            // Selected rows get a faint rounded border; click receives both the single and double
            // handlers, and clearAndSetSemantics replaces the children's semantics with the label
            // and the selected flag, so a screen reader hears one description per row.
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp)
                    .then(if (selected) Modifier.border(1.dp, C.faint, R.sm) else Modifier)
                    .click(onClick, onDouble = onDouble, role = Role.Button, selected = selected)
                    .clearAndSetSemantics {
                        contentDescription = label
                        this.selected = selected
                    },
            ) {
                content()
            }
        }
    }
}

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
    // Lays out the status glyph, the agent icon, the title line with its age, and the second line
    // from Line2.
    Row(
        Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 14dp bottom padding shifts the glyph up within the row's centred layout.
        Box(Modifier.width(10.dp).padding(bottom = 14.dp), contentAlignment = Alignment.Center) {
            // An idle session on a server that is up gets the plain idle glyph.
            if (status == Status.Idle && !down) {
                StatusGlyph(Status.Idle)
            } else {
                // Drawn muted when an urgent status has no act flag on the item, or whenever the
                // row is down, since && binds tighter than ||.
                StatusGlyph(status, muted = status.urgent && !item.act || down)
            }
        }
        Spacer(Modifier.width(4.dp))
        Box(
            Modifier.size(16.dp).let { if (down) it.then(Modifier) else it },
            contentAlignment = Alignment.Center,
        ) {
            // The agent icon turns muted when the server is down.
            AgentIcon(session.agent, 16.dp, if (down) C.muted else C.text2)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The star is redundant in the pinned view.
                if (pinned && item.ctx != Ctx.Both && state.prefs.view != "pinned") {
                    Ico(Icons.starFill, C.text2, 11.dp)
                    Spacer(Modifier.width(4.dp))
                }
                // Any status other than Idle counts as live; the title is muted when down, full
                // text colour when live, text2 otherwise, and weight 500 only when live and up.
                val live = status != Status.Idle
                Text(
                    session.name ?: session.title,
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
                // Age comes from stableMs with state.lastSent, not raw activity, and turns green
                // only while the session is working and its server is up.
                Text(
                    relTime(session.stableMs(state.lastSent), now),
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

// Prefs narrowed to the session's server.
private fun withOnlyAgent(session: Session, prefs: UiPrefs): UiPrefs =
    prefs.copy(servers = setOf(session.agentId))

// Second line of a session row: what the session waits on, then the server and the project
// that its group does not already say; a search snippet takes the whole line.
@Composable
private fun Line2(state: AppState, item: LSession, now: Long, down: Boolean) {
    val s = item.s
    // The snippet wins outright. Otherwise the parts join with SEP, with item.sub used before the
    // project. Example: grouped by project (ctx Project) gives only the status text and the
    // server.
    val text = item.snippet ?: listOfNotNull(
        if (item.st.urgent && !item.act) s.waitsFor(state) else item.st.spoken().lowercase(),
        s.server.takeIf { item.ctx != Ctx.Server },
        (item.sub ?: s.project)?.takeIf { item.ctx != Ctx.Project },
    ).joinToString(SEP)
    // Coral only when the status is urgent, the act flag is set and the server is up; every other
    // case is muted.
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = T.meta.copy(color = if (item.st.urgent && item.act && !down) C.coral else C.muted))
}

// Content of one shell row: the icon, the title line with its age, and the detail line.
@Composable
private fun shellRowContent(sh: Shell, now: Long, runs: Session?, suffix: String?) {
    // Lays out the shell icon, the title line with its age and a detail line.
    Row(
        Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 14dp matches a session row's 10dp glyph column plus its 4dp spacer, so shell and agent
        // icons line up.
        Spacer(Modifier.width(14.dp))
        Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
            // Green while the shell is attached, muted otherwise.
            Ico(Icons.shell, if (sh.attached) C.green else C.muted, 16.dp)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    shellTitle(sh.cwd, sh.name),
                    Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = T.shellTitle
                )
                Spacer(Modifier.width(8.dp))
                // Shell age counts from createdMs, against the frame's shared now.
                Text(relTime(sh.createdMs, now), style = T.meta)
            }
            val line = buildAnnotatedString {
                // Every detail line starts with "shell · " and the server name, whatever follows.
                append("shell · ${sh.server}")
                // A running agent session replaces the command, attach state and suffix details.
                if (runs != null) {
                    append(" · corre ${Agents.name(runs.agent)} › ")
                    withStyle(SpanStyle(color = C.text2)) { append(runs.title) }
                } else {
                    sh.command?.let { append(" · $it") }
                    if (sh.attached) {
                        withStyle(SpanStyle(color = C.green)) { append(" · en uso") }
                    }
                    suffix?.let { append(" · $it") }
                }
            }
            Text(line, style = T.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Opens the row's context menu at a fixed position.
private fun openRowMenu(menuState: ContextMenuState) {
        val radius = 0f
        val center = Offset(180f, 30f)
        menuState.status = ContextMenuState.Status.Open(
            Rect(center = center, radius = radius),
        )
    }

/**
 * Draws the row first, then, when cursor is set, a 2dp rounded outline inset 7dp from each side
 * (the 6dp row padding plus 1dp) and 1dp from top and bottom; implementing the function type lets
 * an instance be passed straight to drawWithContent.
 */
private class CursorRing(private val cursor: Boolean, private val ring: Color) : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        with(drawWithContent) {
            drawWithContent.drawContent()
            if (cursor) {
                val inset = 6.dp.toPx() + 1.dp.toPx()
                drawWithContent.drawRoundRect(
                    color = ring,
                    topLeft = Offset(inset, 1.dp.toPx()),
                    size = Size(drawWithContent.size.width - 2 * inset, drawWithContent.size.height - 2.dp.toPx()),
                    cornerRadius = CornerRadius(7.dp.toPx()),
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    }
}

private object LeftEdgeLine : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        with(drawBehind) {
            drawBehind.drawLine(
                color = C.green.copy(alpha = 0.5f),
                start = Offset(2.dp.toPx(), 0f),
                end = Offset(2.dp.toPx(), drawBehind.size.height),
                strokeWidth = 2.dp.toPx(),
            )
        }
    }
}

/**
 * Orders dimensions with at least one selected value ahead of those without; sortedWith is stable,
 * so equal dimensions keep the order Filters built.
 */
private class DimValuesComparator : Comparator<Dim> {
    override fun compare(a: Dim, b: Dim): Int =
        b.values.isNotEmpty().compareTo(a.values.isNotEmpty())
}
