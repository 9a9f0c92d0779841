/*
 * Renders the form for opening an agent session, reading and writing one shared StartForm and
 * asking AppState to load agents, browse folders and start the agent. The sheet first resolves
 * which live server to use and which agents it reports ready. It then shows three stages: the
 * agent pick, the folder, and the kickoff prompt. Early returns gate the stages: with no live
 * server only a message shows, and with no agent picked the folder and prompt stages are skipped.
 * The Abrir button, the sheet's submit and Enter in the folder field all go through topSubmit.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.StartBrowse
import app.dorberex.desktop.StartForm
import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.AgentStatus

/// Start-an-agent sheet. Three stacked stages:
/// (1) server + agent picks, (2) folder (recents + Elegir…), (3) kickoff prompt
/// (replaced by a note when the agent takes none). Abrir opens the session.
@Composable
fun StartSheet(state: AppState, f: StartForm) {
    // Cancelar, the sheet's own close and Escape in both text fields all route here; it only
    // clears state.startForm.
    fun close() { state.startForm = null }
    val live = state.startServers()
    // The saved server id is looked up among live servers by saved.agentId; a missing or
    // no-longer-live id falls back to the first live server, so server is null only when live is
    // empty. Example: f.server = "b" with live servers a and c resolves to a.
    val server: ServerState? = f.server?.let { id -> live.firstOrNull { it.saved.agentId == id } } ?: live.firstOrNull()
    // Keyed on the resolved server, so this reruns whenever the choice changes; writing the id
    // back makes a fallback pick sticky in the form.
    LaunchedEffect(server) {
        // Default the pick to the first reachable server; load its installed agents.
        if (server != null) {
            f.server = server.saved.agentId
            state.loadAgents(server)
        }
    }
    // Null whenever no server resolved, which hides Abrir and stops the sheet after the agent
    // stage.
    val agent = server?.let { f.pick(it) }
    val recents = server?.let { state.recentFolders(it) } ?: emptyList()
    // Default the folder when a server+agent are chosen.
    LaunchedEffect(server?.saved?.agentId, agent != null) {
        if (agent != null && f.cwd.isEmpty()) {
            f.cwd = AgentStart.defaultFolder(recents)
        }
    }
    // Opens the session unless no agent is picked or a start is already running.
    val topSubmit: () -> Unit = {
        if (agent != null && !f.busy) state.startAgent(f)
    }
    // Kept by remember so the same requester survives recomposition; it is handed to the prompt
    // Field.
    val promptFocus = remember { FocusRequester() }
    Sheet(
        title = "Abrir un agente",
        onClose = ::close,
        width = 560.dp,
        actions = {
            Btn("Cancelar", ::close, BtnKind.Secondary, key = "⎋")
            if (agent != null) Btn("Abrir", { topSubmit() }, BtnKind.Primary, key = "⌘↩", enabled = !f.busy)
        },
        onSubmit = { topSubmit() },
    ) {
        // With no live server, agent is also null, so only Cancelar appears in the actions.
        if (server == null) {
            Text("Ningún servidor conectado ahora.", style = T.body.copy(color = C.text2))
            return@Sheet
        }
        // Stage 1 — server + agent.
        if (live.size > 1) {
            Label("Servidor")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (s in live) {
                    ToggleChip(s.saved.name, s === server) {
                        // Tapping the current chip does nothing; switching clears agent, folder,
                        // browser and note so nothing from the old server carries over, then loads
                        // the new server's agents.
                        if (s !== server) {
                            f.server = s.saved.agentId
                            f.agent = null
                            f.cwd = ""
                            f.browse = null
                            f.note = null
                            state.loadAgents(s)
                        }
                    }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("Servidor")
                Spacer(Modifier.width(10.dp))
                Text(
                    server.saved.name,
                    style = T.body.copy(fontFamily = mono),
                )
            }
        }
        // Order matters: agentsMissing wins first, then null means the list is still loading, and
        // an empty list means nothing is ready to run.
        val ready = f.ready(server)
        when {
            server.agentsMissing ->
                Text(AgentStart.missing(server.saved.name),
                    style = T.callout.copy(color = C.amber))
            ready == null -> TypingLine("Mirando qué agentes hay…")
            ready.isEmpty() -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(AgentStart.noneReady(server.saved.name), style = T.body)
                Text(AgentStart.installHint(server.saved.name),
                    style = T.callout)
            }
            else -> {
                Label("Agente")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (a in ready) {
                        AgentPick(a, a.id == agent?.id) { f.agent = a.id }
                    }
                }
            }
        }
        // Any note still shows in coral so a failure stays visible even without an agent.
        if (agent == null) {
            f.note?.let { Text(it, style = T.callout.copy(color = C.coral)) }
            return@Sheet
        }
        // Stage 2 — folder: recents + Choose… + free path + browser.
        Label("Carpeta")
        Box(
            Modifier.fillMaxWidth().heightIn(min = 32.dp).clip(R.sm).background(C.bg)
                .border(1.dp, C.faint, R.sm).padding(horizontal = 10.dp, vertical = 7.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Field(
                f.cwd, { f.cwd = it }, "~/dorberex-hola",
                Modifier.fillMaxWidth(), true, onEnter = { topSubmit() }, onEscape = ::close,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (p in recents) {
                // A recent chip is selected when cwd equals its home-shortened path; the click
                // writes that same shortened form, so the match stays true.
                ToggleChip(AgentStart.folderName(p), f.cwd == AgentStart.homeShort(p)) {
                    f.cwd = AgentStart.homeShort(p)
                    f.browse = null
                }
            }
            // Uses the same literal as the folder field's placeholder, so picking it fills in
            // exactly what the hint showed.
            ToggleChip("Carpeta de prueba", f.cwd == "~/dorberex-hola") {
                f.cwd = "~/dorberex-hola"
                f.browse = null
            }
            // Acts as a toggle: an open browser closes, otherwise browsing starts at the current
            // folder, or at "~" when the field is blank.
            ToggleChip("Elegir…", f.browse != null) {
                if (f.browse != null) f.browse = null
                else state.browseStart(f, f.cwd.ifBlank { "~" })
            }
        }
        Text(AgentStart.folderHint(server.saved.name), style = T.caption)
        f.browse?.let { b -> Browser(state, f, b) }
        // Stage 3 — the optional kickoff prompt (omitted when the agent exposes none).
        if (!agent.prompt) {
            Text(AgentStart.noPrompt(agent.name), style = T.callout)
        } else {
            Label("Primer pedido (opcional)")
            Box(
                Modifier.fillMaxWidth().heightIn(min = 72.dp).clip(R.sm).background(C.bg)
                    .border(1.dp, C.faint, R.sm).padding(horizontal = 10.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Field(
                    f.prompt, { f.prompt = it },
                    "Por ejemplo: corré los tests y contame qué falla",
                    Modifier.fillMaxWidth(),
                    focus = promptFocus, onEscape = ::close, singleLine = false,
                )
            }
            Text(AgentStart.promptHint(agent.name), style = T.caption)
        }
        // Notes starting with "✗" show in coral; any other note uses the muted text color.
        f.note?.let {
            Text(
                it,
                style = T.callout.copy(
                    color = if (it.startsWith("✗")) C.coral else C.text2,
                ),
            )
        }
    }
}

/**
 * Small muted heading placed above each stage.
 */
@Composable
private fun Label(text: String) {
    Text(text, style = T.buttonSm.copy(color = C.muted))
}

/**
 * A radio-style chip where on drives the fill, border color, icon tint and text weight (600
 * selected, 500 otherwise).
 */
@Composable
private fun AgentPick(a: AgentStatus, on: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .height(30.dp).clip(R.sm)
            .then(
                if (on) Modifier.background(C.selected).border(1.dp, C.text2, R.sm)
                else Modifier.border(1.dp, C.border2, R.sm),
            )
            .click(onClick, role = Role.RadioButton, label = a.name, selected = on)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AgentIcon(a.id, 14.dp, if (on) C.text else C.text2)
        Text(
            a.name,
            style = T.buttonSm.copy(
                color = if (on) C.text else C.text2,
                fontWeight = FontWeight(if (on) 600 else 500),
            ),
            maxLines = 1,
        )
        // Shown only when the agent reports a version, prefixed with "v", for example "v1.2".
        a.version?.let { Text("v$it", style = T.caption) }
    }
}

/// Inline directory browser.
@Composable
private fun Browser(state: AppState, f: StartForm, b: StartBrowse) {
    // While b.loading it shows only a typing line with the path; otherwise it lists the current
    // folder, an up row and one row per subfolder, each of which calls browseStart again to
    // navigate.
    Column(
        Modifier.fillMaxWidth().clip(R.sm).border(1.dp, C.border, R.sm).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (b.loading) {
            TypingLine(AgentStart.openingPath(
                AgentStart.homeShort(b.path)))
        } else {
            // Current folder + the decisive action.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    AgentStart.homeShort(b.path),
                    style = T.body.copy(fontFamily = mono),
                    modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Writes the shortened path into cwd and clears browse, which closes the browser
                // and deselects the Elegir… chip.
                Btn("Usar esta carpeta", {
                    f.cwd = AgentStart.homeShort(b.path)
                    f.browse = null
                }, BtnKind.Secondary, BtnSize.Sm)
            }
            // No up row when parent returns null.
            AgentStart.parent(b.path)?.let { up ->
                DirRow("‹ ..") { state.browseStart(f, up) }
            }
            for (d in b.dirs) {
                DirRow("▸ $d") { state.browseStart(f, AgentStart.child(b.path, d)) }
            }
            // The message follows the up row, so an empty folder can still be left or used.
            if (b.dirs.isEmpty()) {
                Text("Sin carpetas adentro.", style = T.callout)
            }
        }
    }
}

/**
 * A full-width, single-line clickable row that ellipsizes long names; its text doubles as the
 * click label.
 */
@Composable
private fun DirRow(text: String, onClick: () -> Unit) {
    Text(
        text,
        style = T.body.copy(fontFamily = mono),
        modifier = Modifier.fillMaxWidth().click(onClick, label = text, shape = R.xs).padding(horizontal = 6.dp, vertical = 4.dp),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}
