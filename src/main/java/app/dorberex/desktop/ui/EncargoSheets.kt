/*
 * Compose sheets for the encargo feature: a server's receive switch, your preferences and its live
 * permits; confirming a permit cut; following one reparto; and two signed-send forms, «Desde cero»
 * and «Repartir». Each sheet is shown while a nullable field on AppState points at it, and its
 * close lambda sets that field back to null. Both forms send through AppState.sendSigned, which
 * holds a busy flag and routes each error into the form's note. An RpcException goes to askAccess
 * with the form's own send as the retry. After a successful send the sheets refetch encargos, set
 * okNote and close themselves.
 */
package app.dorberex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.EncargoTargetsByAgent
import app.dorberex.desktop.EncargoTargetsThenByLastMs
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.desktop.TargetRelation
import app.dorberex.desktop.desdeCeroAttempt
import app.dorberex.desktop.desdeCeroDelayedNote
import app.dorberex.desktop.desdeCeroReloadAndFetch
import app.dorberex.desktop.encargoCall
import app.dorberex.desktop.fetchEncargos
import app.dorberex.desktop.filterTargets
import app.dorberex.desktop.humanTimeout
import app.dorberex.desktop.projectLine
import app.dorberex.desktop.projectRankOf
import app.dorberex.desktop.repartirSendAttempt
import app.dorberex.desktop.requestEncargoPrefs
import app.dorberex.protocol.DesdeCeroPlan
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoDestino
import app.dorberex.protocol.EncargoException
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoGrant
import app.dorberex.protocol.EncargoItem
import app.dorberex.protocol.EncargoPrefsClient
import app.dorberex.protocol.EncargoTargetFilter
import app.dorberex.protocol.Manage
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.plural
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Encargos de [srv]: si recibe encargos, tus preferencias (van con cada pedido) y los permisos vigentes. */
@Composable
fun EncargosSheet(state: AppState, srv: ServerState) {
    // Remembered per state so the same close lambda is reused across recompositions; clearing
    // encargosFor is what hides this sheet.
    val close = remember(state) { { state.encargosFor = null } }
    val id = srv.saved.agentId
    val scope = rememberCoroutineScope()
    // Unkeyed remember keeps what the user types across recompositions; it starts from the loaded
    // preferences, or empty when none are loaded yet.
    var prefs by remember { mutableStateOf(state.encargoPrefs?.text ?: "") }
    var note by remember { mutableStateOf<String?>(null) }
    // Keyed on the agent id, so it runs when the sheet opens or the server changes. It probes
    // support only while it is unknown and refreshes encargos ignoring failure. It asks for
    // preferences only if none are cached, and copies them into the field only while the field is
    // still empty, so typed text is never overwritten.
    LaunchedEffect(id) {
        if (state.encargosSupport[id] == null) state.probeEncargos(id)
        runCatching { state.fetchEncargos(srv) }
        if (state.encargoPrefs == null) runCatching { state.requestEncargoPrefs() }.onSuccess {
            state.encargoPrefs = it
            if (prefs.isEmpty()) prefs = it.text
        }
    }
    // The time is read once per recomposition and does not tick, so a permit that expires while
    // the sheet is open stays listed until something else recomposes it.
    val now = System.currentTimeMillis()
    // Only permits with a known signer (from not null) that are still vigente at now are listed.
    val grants = srv.encargos.grants.values.filter { it.from != null && it.vigente(now) }
    Sheet(
        title = "Encargos en ${srv.saved.name}",
        onClose = close,
        width = 540.dp,
        footer = { Btn("Listo", close, BtnKind.Secondary, key = "\u238b") },
    ) {
        // Three cases: false means the server lacks the feature, null means the probe has not
        // answered yet, and true shows the switch.
        when (state.encargosSupport[id]) {
            false -> Text("Este servidor no admite encargos: actualizá Dorberex ahí.", style = T.callout.copy(color = C.amber))
            null -> Text("Preguntando al servidor…", style = T.callout)
            true -> {
                // Editing needs both configure rights in the org view and an online server;
                // otherwise the chip still renders but its click does nothing.
                val can = EncargoApp.canConfigure(state.orgView, id) && srv.online
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ToggleChip("Recibe encargos", srv.encargos.receive) { if (can) state.setReceive(srv, !srv.encargos.receive) }
                    // The end time is shown as hh:mm, using the time-zone offset in force at that
                    // instant.
                    srv.encargos.receiveUntil?.let { Text("hasta las ${EncargoApp.hhmm(it, state.tzOffset(it))}", style = T.meta) }
                }
                Text(
                    "Deja que otras sesiones con un permiso tuyo les escriban a las de este servidor. Nunca les aceptan permisos." +
                        if (can) "" else " Lo cambia quien administra la organización.",
                    style = T.caption,
                )
            }
        }
        SectionTitle("Tus preferencias")
        Text("Van con cada pedido que firmás, en todos los servidores que las admiten.", style = T.caption)
        // Input is cut to EncargoPrefsClient.MAX characters, and the note is cleared, so an old
        // «Guardadas.» or error disappears as soon as the text changes.
        Field(
            prefs, { prefs = it.take(EncargoPrefsClient.MAX); note = null }, "Por ejemplo: respondé en castellano, sin tocar main.",
            Modifier.fillMaxWidth().heightIn(min = 80.dp).clip(R.sm).background(C.surface).padding(8.dp),
            singleLine = false,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The save runs in the composition scope. Enabled only when the text differs from the
            // saved text, with no saved preferences counting as empty.
            Btn("Guardar", {
                scope.launch {
                    note = try { state.saveEncargoPrefs(prefs); "Guardadas." } catch (e: Exception) {
                        // Cancellation is rethrown so that closing the sheet mid-save is not
                        // reported as a save error.
                        if (e is CancellationException) throw e
                        "No se pudieron guardar: ${e.message ?: humanTimeout(e)}"
                    }
                }
            }, BtnKind.Secondary, BtnSize.Sm, enabled = prefs != (state.encargoPrefs?.text ?: ""))
            Text("${prefs.length}/${EncargoPrefsClient.MAX}", style = T.meta)
            // Success is recognised by comparing against the literal set on save, so both strings
            // must change together.
            note?.let { Text(it, style = T.callout.copy(color = if (it == "Guardadas.") C.green else C.coral)) }
        }
        if (grants.isNotEmpty()) SectionTitle("Permisos vigentes", grants.size)
        for (g in grants) {
            // The signer is matched by both agent id and session id; no match means the session is
            // gone.
            val from = state.sessions.firstOrNull { it.agentId == g.from?.agentId && it.id == g.from?.sessionId }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(from?.let { it.name ?: it.title } ?: "Una sesión que ya no está", Modifier.weight(1f), style = T.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${g.used}/${g.max} · hasta las ${EncargoApp.hhmm(g.exp, state.tzOffset(g.exp))}", style = T.meta)
                // Cutting is offered only when the signer session is found, because the confirm
                // sheet takes a Session together with the grant.
                if (from != null) Btn("Cortar", { state.revokeAsk = from to g }, BtnKind.Destructive, BtnSize.Sm)
            }
        }
    }
}

/** Confirmar el corte del permiso [g] que firmó la sesión [s]: sus destinos dejan de recibir pedidos. */
@Composable
fun RevokeEncargosSheet(state: AppState, s: Session, g: EncargoGrant) {
    val close = remember(state) { { state.revokeAsk = null } }
    // Keyed on the grant hash so an error shown for one permit does not carry over to another.
    var note by remember(g.hash) { mutableStateOf<String?>(null) }
    // The permit lives in the book of the server that received it.
    val at = state.servers.firstOrNull { g.hash in it.encargos.grants }?.saved?.agentId ?: s.agentId
    Sheet(
        title = "Cortar el permiso",
        onClose = close,
        width = 460.dp,
        footer = {
            Btn("Dejarlo", close, BtnKind.Secondary, key = "\u238b")
            Btn("Cortar", {
                // Failures are written into note; the trailing block gets the server that
                // answered, closes the sheet and refetches that server's encargos so the cut
                // permit drops out of the list.
                state.sheetCall(at, "encargos.revocar", buildJsonObject { put("hash", g.hash) }, "cortar el permiso", { note = it }) { srv ->
                    close()
                    // The session name is cleaned and limited to 40 characters, matching the body
                    // text.
                    state.okNote = "Cortaste el permiso de «${Encargo.clean(s.name ?: s.title, 40)}»"
                    state.fetchEncargos(srv)
                }
            }, BtnKind.DestructiveFilled)
        },
    ) {
        // The count of affected sessions comes from the grant's targets, pluralised by plural.
        Text(
            "«${Encargo.clean(s.name ?: s.title, 40)}» ya no va a poder pedirle nada a " +
                plural(g.targets.size, "sesión", "sesiones") + ". Usó ${g.used} de ${g.max}; lo que está en curso se corta.",
            style = T.body.copy(color = C.text2),
        )
        note?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    }
}

/** Un reparto: el pedido, cada destino con su estado y su respuesta; pararlo o pasar las respuestas. */
@Composable
fun LoteSheet(state: AppState, id: String) {
    val close = remember(state) { { state.loteOpen = null } }
    // Looked up again on each recomposition, so lote becomes null once no server lists it any
    // more.
    val lote = state.lotes().firstOrNull { it.id == id }
    // Refreshes every server whose book lists this reparto; each fetch is wrapped separately, so
    // one failing server does not stop the rest.
    LaunchedEffect(id) { for (s in state.servers.filter { s -> s.encargos.lotes.any { it.id == id } }) runCatching { state.fetchEncargos(s) } }
    // A missing reparto gets a small sheet with the shared gone content and an early return, so
    // nothing below runs with a null lote.
    if (lote == null) {
        Sheet(title = "Reparto", onClose = close, width = 460.dp,
            footer = { Btn("Cerrar", close, BtnKind.Secondary, key = "\u238b") }, body = repartoGoneContent)
        return
    }
    val items = lote.destinos.map { it.e }
    // A per-reparto flag that disables both actions while one of them is running.
    val sending = state.loteSending[id] == true
    // Parar va a cada servidor que tiene el reparto; pasar, al del origen (como en el Mapa).
    fun call(method: String, what: String) = state.encargoCall(state.mapa(), "", id, method, what)
    // «Parar» appears while any destination is not over; «Pasar» appears once at least one has
    // state answered or done.
    Sheet(
        title = lote.titulo,
        onClose = close,
        width = 600.dp,
        footer = {
            if (items.any { !it.over }) Btn("Parar el reparto", { call("encargos.parar", "parar el reparto") }, BtnKind.Destructive, enabled = !sending)
            if (items.any { it.state == "answered" || it.state == "done" })
                Btn("Pasar las respuestas", { call("encargos.pasar", "pasar las respuestas") }, BtnKind.Secondary, enabled = !sending)
            Spacer(Modifier.weight(1f))
            Btn("Cerrar", close, BtnKind.Secondary, key = "\u238b")
        },
    ) {
        // Both answered and done count as a reply, matching the single «Respondió» label they
        // share in ESTADOS.
        Text(
            "${plural(items.size, "destino", "destinos")} · respondieron ${items.count { it.state == "answered" || it.state == "done" }}",
            style = T.meta,
        )
        for (e in items) Destino(state, e)
        // actionNote lives on AppState, so the error shown here is whatever the last encargoCall
        // left.
        state.actionNote?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    }
}

/**
 * Labels for item states; Destino shows an unknown state code as it came.
 */
private val ESTADOS = mapOf(
    "sent" to "Enviado", "working" to "Trabajando", "permission" to "Espera tu permiso", "answered" to "Respondió",
    "done" to "Respondió", "failed" to "Falló", "expired" to "Venció", "revoked" to "Cortado", "canceled" to "Parado",
)

/**
 * One row per destination: session name, state label, an open button and the start of the reply or
 * error.
 */
@Composable
private fun Destino(state: AppState, e: EncargoItem) {
    // Matched by agent and session id; without a match the raw session id is shown instead of a
    // name.
    val s = state.sessions.firstOrNull { it.agentId == e.to.agentId && it.id == e.to.sessionId }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s?.let { it.name ?: it.title } ?: e.to.sessionId, Modifier.weight(1f), style = T.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only failed is highlighted; every other state uses the muted colour.
            Text(ESTADOS[e.state] ?: e.state, style = T.meta.copy(color = if (e.state == "failed") C.coral else C.muted))
            // Clears loteOpen before opening the session, so the reparto sheet does not stay on
            // top of it.
            if (s != null) Btn("Abrir", { state.loteOpen = null; state.openSession(s) }, BtnKind.Ghost, BtnSize.Sm)
        }
        (e.answer ?: e.error)?.let {
            // The answer takes precedence over the error; with neither nothing is drawn, and the
            // colour tells which one is shown.
            Text(it, style = T.callout.copy(color = if (e.answer != null) C.text2 else C.coral), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Vigencia y cantidad de pedidos de un permiso nuevo. */
@Composable
private fun Limits(form: MutableState<EncargoForm>) {
    // Options are keyed by their number as a string and turned back with toInt. Every change
    // replaces the whole form value through copy, which is what makes the state notice it.
    val f = form.value
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Vale", style = T.callout)
        Segmented(EncargoApp.HORAS_OPTIONS.map { "$it" to EncargoApp.horasLabel(it) }, "${f.horas}",
            { v -> form.value = form.value.copy(horas = v.toInt()) })
        Text("Pedidos", style = T.callout)
        Segmented(EncargoApp.MAX_OPTIONS.map { "$it" to "$it" }, "${f.max}", { v -> form.value = form.value.copy(max = v.toInt()) })
    }
}

/** Runs a signed send; its error goes to [note]. A locked server is asked to approve and [retry] runs
 *  once it is approved. */
private fun AppState.sendSigned(srv: ServerState, what: String, note: MutableState<String?>, busy: MutableState<Boolean>,
                                retry: () -> Unit, work: suspend () -> Unit) {
    // The busy guard drops a second click or Enter while a send is running, so the same send is
    // never launched twice at once.
    if (busy.value) return
    busy.value = true
    note.value = null
    // Launched on AppState.ui instead of the composition scope, so the work keeps running after
    // the sheet closes, which the work itself does on success.
    ui.launch {
        try {
            work()
        } catch (e: EncargoException) {
            // EncargoException carries a message meant for the user, so it is shown unchanged.
            note.value = e.message
        } catch (e: RpcException) {
            // askAccess reports whether it took over the error, for example by asking a locked
            // server to approve and later calling retry; only otherwise is the RPC error text
            // shown.
            if (!askAccess(srv, e, what, retry)) note.value = "No se pudo $what: ${Manage.errorText(e)}"
        } catch (e: Exception) {
            // Cancellation must keep propagating rather than end up as a «No se pudo» note.
            if (e is CancellationException) throw e
            note.value = "No se pudo $what: ${humanTimeout(e)}"
        } finally {
            // Always clears busy, even on error or cancellation, so the button becomes usable
            // again.
            busy.value = false
        }
    }
}

/** «Desde cero»: una sesión nueva de un agente, en una carpeta, que arranca con un pedido firmado de [origin]. */
@Composable
fun DesdeCeroSheet(state: AppState, origin: Session) {
    val close = remember(state) { { state.desdeCeroFor = null } }
    // Null when the origin's server is unknown; send then returns without doing anything.
    val srv = state.serverOf(origin.agentId)
    // Only ready agents are offered; the list is empty until loadAgents fills srv.agents.
    val agents = srv?.agents?.filter { it.ready }.orEmpty()
    // Agents are loaded once, only while the server has no list yet.
    LaunchedEffect(srv) { if (srv != null && srv.agents == null) state.loadAgents(srv) }
    var agente by remember { mutableStateOf(origin.agent) }
    var cwd by remember { mutableStateOf(origin.cwd ?: "") }
    var texto by remember { mutableStateOf("") }
    val form = remember { mutableStateOf(EncargoForm()) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Fixed before the first try, so a retry does not create a second session.
    val newId = remember { EncargoApp.newSessionId() }
    // Falls back to the first ready agent. Example: if the origin's agent is not ready, the first
    // ready one is picked and highlighted.
    val pick = agents.firstOrNull { it.id == agente } ?: agents.firstOrNull()
    // Passed as its own retry, so after approval it reads the current fields and reuses the same
    // newId.
    fun send() {
        val s = srv ?: return
        val a = pick ?: return
        if (texto.isBlank()) return
        state.sendSigned(s, "crear la sesión", note, busy, ::send) {
            // Thrown as EncargoException so the message reaches the note as written.
            val rpc = state.rpcFor(s) ?: throw EncargoException("No hay conexión con ${s.saved.name}.")
            val f = state.withExtras(form.value, listOf(origin.agentId))
            // The folder is trimmed once for the plan and again for the success text below.
            val r = desdeCeroAttempt(state, rpc, s, origin, f, DesdeCeroPlan(a.id, cwd.trim(), texto), true, newId, texto)
            close()
            // A blank folder is described as «su carpeta» in the success note.
            state.okNote = "Le pediste a una sesión nueva de ${a.name}: arranca en ${cwd.trim().ifEmpty { "su carpeta" }}"
            // The reload and the delayed note run as separate launches on AppState.ui, so they
            // continue after close() and do not wait for each other.
            state.ui.launch { desdeCeroReloadAndFetch(state, s) }
            state.ui.launch { desdeCeroDelayedNote(state, s, origin, r) }
        }
    }
    // onSubmit bypasses the button's enabled check, which is why send repeats the agent and
    // blank-text checks itself.
    Sheet(
        title = "Desde cero",
        onClose = close,
        width = 560.dp,
        footer = {
            Btn("Cancelar", close, BtnKind.Secondary, key = "\u238b")
            Btn(if (busy.value) "Enviando…" else "Crear y pedir", ::send, BtnKind.Primary, key = "\u2318\u21a9",
                enabled = pick != null && texto.isNotBlank() && !busy.value)
        },
        onSubmit = ::send,
    ) {
        Text("Una sesión nueva en ${srv?.saved?.name ?: origin.server} que arranca con tu pedido; la respuesta vuelve a «${Encargo.clean(origin.name ?: origin.title, 40)}».",
            style = T.body.copy(color = C.text2))
        AgentChips(agents.map { it.id to it.name }, pick?.id) { agente = it }
        // The same message appears when the server answered with no ready agents, since both leave
        // the list empty.
        if (agents.isEmpty()) Text("Preguntando qué agentes hay en el servidor…", style = T.callout)
        Field(cwd, { cwd = it }, "Carpeta (por ejemplo ~/proyecto)",
            Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp), mono = true)
        Field(texto, { texto = it; note.value = null }, "Qué tiene que hacer…",
            Modifier.fillMaxWidth().heightIn(min = 90.dp).clip(R.sm).background(C.surface).padding(8.dp), singleLine = false)
        Limits(form)
        note.value?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    }
}

/**
 * FlowRow wraps chips onto new lines and needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AgentChips(options: List<Pair<String, String>>, on: String?, pick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip whose key equals on shows as selected; a click passes that key back.
        for ((k, label) in options) ToggleChip(label, k == on) { pick(k) }
    }
}

/** Repartir: el mismo pedido de [from] a varias sesiones, con un permiso firmado por servidor. */
@Composable
fun RepartirSheet(state: AppState, from: Session) {
    val close = remember(state) { { state.repartirFor = null } }
    var q by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    // Defaults to the origin's cleaned name, up to 60 characters.
    var titulo by remember { mutableStateOf(Encargo.clean(from.name ?: from.title, 60)) }
    var texto by remember { mutableStateOf("") }
    val form = remember { mutableStateOf(EncargoForm()) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Candidates exclude the origin itself and any session whose server is offline, sorted by the
    // two chained comparators built from from.
    val all = state.orgSessions().filter { it.key != from.key && state.isOnline(it.agentId) }
        .sortedWith(EncargoTargetsThenByLastMs(EncargoTargetsByAgent(from)))
    // Built from every server's encargos book and the current time; it marks candidates that
    // already have a request from you.
    val relation = TargetRelation(from, state.servers.associate { it.saved.agentId to it.encargos }, System.currentTimeMillis())
    val shown = filterTargets(all, EncargoTargetFilter(query = q), pending = EncargosPendingCheck(relation),
        keep = { it.key in chosen }, project = projectRankOf(from))
    val srv = state.serverOf(from.agentId)
    fun send() {
        val s = srv ?: return
        // Taken from all, not from shown, so chosen sessions hidden by the search are still sent.
        // A chosen session whose server goes offline drops out of all and is skipped.
        val dest = all.filter { it.key in chosen }
        if (dest.isEmpty() || texto.isBlank()) return
        // Passed as its own retry, so after approval the send runs again with the current
        // selection.
        state.sendSigned(s, "repartir el pedido", note, busy, ::send) {
            // Extras cover the origin's agent and every destination agent; the destinations list
            // is filled in after that.
            val f = state.withExtras(form.value, listOf(from.agentId) + dest.map { it.agentId })
                .copy(destinos = dest.map { EncargoDestino(it.agentId, it.id) })
            // A blank title is sent as «Reparto».
            val r = state.repartirSendAttempt(f, from, dest.size, null, texto, titulo.ifBlank { "Reparto" }, "repartir", null, null)
            // Refetches each involved server so the new reparto appears; each failure is ignored
            // on its own.
            for (id in f.servers(from.agentId)) state.serverOf(id)?.let { runCatching { state.fetchEncargos(it) } }
            close()
            // Failed servers are named by their saved name, or by their raw id when unknown.
            // Example: three sessions, one failing server X gives «…a 3 sesiones; no llegó a X».
            state.okNote = "Repartiste el pedido a " + plural(dest.size, "sesión", "sesiones") +
                (if (r.fallas.isEmpty()) "" else "; no llegó a ${r.fallas.keys.joinToString { state.serverOf(it)?.saved?.name ?: it }}")
            // Opens the new reparto right away in LoteSheet.
            state.openLote(r.lote)
        }
    }
    Sheet(
        title = "Repartir",
        onClose = close,
        width = 600.dp,
        footer = {
            Btn("Cancelar", close, BtnKind.Secondary, key = "\u238b")
            Btn(if (busy.value) "Enviando…" else "Repartir a ${chosen.size}", ::send, BtnKind.Primary, key = "\u2318\u21a9",
                enabled = chosen.isNotEmpty() && texto.isNotBlank() && !busy.value)
        },
        onSubmit = ::send,
    ) {
        Text("Las respuestas vuelven a «${Encargo.clean(from.name ?: from.title, 40)}».", style = T.body.copy(color = C.text2))
        Field(q, { q = it }, "Buscar sesiones…", Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp))
        Column {
            // At most 30 rows are drawn; the search narrows the rest.
            for (x in shown.take(30)) {
                val on = x.key in chosen
                // Clicking a row toggles its key in chosen.
                Row(
                    Modifier.fillMaxWidth().click({ chosen = if (on) chosen - x.key else chosen + x.key }, selected = on)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Ico(if (on) Icons.check else Icons.plus, if (on) C.green else C.muted, 12.dp)
                    Text(x.name ?: x.title, Modifier.weight(1f), style = T.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    (if (relation.pending(x)) "ya tiene un pedido tuyo" else projectLine(from, x))?.let { Text(it, style = T.meta) }
                    Text(x.server, style = T.meta)
                }
            }
            // Shown when the filter leaves nothing, including when no other session is online.
            if (shown.isEmpty()) Text("No hay sesiones en línea para esto.", style = T.callout)
        }
        Field(titulo, { titulo = it }, "Título del reparto", Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp))
        Field(texto, { texto = it; note.value = null }, "El pedido, igual para todas…",
            Modifier.fillMaxWidth().heightIn(min = 90.dp).clip(R.sm).background(C.surface).padding(8.dp), singleLine = false)
        // Same validity and request-count picker as «Desde cero».
        Limits(form)
        note.value?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    }
}
