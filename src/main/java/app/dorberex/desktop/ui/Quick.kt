package app.dorberex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import kotlin.collections.listOf
import kotlin.collections.mapOf

import app.dorberex.desktop.AgentIcon
import app.dorberex.desktop.AppState
import app.dorberex.desktop.C
import app.dorberex.desktop.ServerState
import app.dorberex.desktop.Session
import app.dorberex.desktop.parseIsoMs
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoGrant
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickCand
import app.dorberex.protocol.QuickFollow
import app.dorberex.protocol.QuickGate
import app.dorberex.protocol.StepAction
import app.dorberex.protocol.StepMark
import app.dorberex.protocol.permissionBlock
import app.dorberex.protocol.permissionCommand

private fun who(agent: String, label: String): String =
    "${Encargo.agentShort(agent)} · ${Encargo.clean(label, 40).ifEmpty { "sesión" }}"

/** Botón de encargo rápido. Solo se muestra si [AppState.quickOffered] lo permite; lo que propone
 *  es [AppState.quickChoice]. */
@Composable
fun QuickButtonRow(state: AppState, s: Session) {
    val c = state.quickChoice(s)
    if (!state.quickOffered(s, c)) return
    // Encargo ya escrito y aún pendiente: no se muestra la fila.
    val follow = state.quickFollows[s.key]
    // The row is hidden only when pending returns true. An unknown server or missing encargos
    // leaves it shown.
    if (follow != null && state.serverOf(s.agentId)?.encargos?.let {
            // Pending is judged against the current time at each composition.
            EncargoQuick.pending(follow, EncargoQuick.itemOf(follow, it), it.grants[follow.grantHash], System.currentTimeMillis())
        } == true) return
    val dest = c.pick?.session

    Column(Modifier.widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Encargo.texto must return text for "boton" and "botonAyuda"; the !! throws otherwise.
        Btn(
            Encargo.texto("boton", mapOf("origen" to s.agent, "destino" to dest?.agent))!!,
            { state.askQuick(s) }, BtnKind.Secondary, icon = Icons.share
        )
        // Without a picked session, only the main button is offered.
        if (dest != null) {
            Spacer(Modifier.width(8.dp))
            Btn("Otra sesión…", { state.askQuick(s, "") }, BtnKind.Ghost, BtnSize.Sm)
        }
    }
    Text(Encargo.texto("botonAyuda", mapOf("destino" to dest?.agent))!!, style = T.meta)
    }
}

@Composable
fun QuickSheet(state: AppState, start: Session, initial: String?) {
    val clipboard = LocalClipboardManager.current
    // La sesión de origen se deriva cada render del estado fresco. Si muere el
    // origen, se cae a la última foto (`start`).
    val s = state.sessions.firstOrNull { it.agentId == start.agentId && it.id == start.id }
        ?: start
    val srv = state.serverOf(s.agentId)
    // Encargo reutilizado: se busca en los grants del servidor por `quickReuse`.
    val reuse = state.quickReuse?.let { srv?.encargos?.grants?.get(it) }
    val choice = state.quickChoice(s)
    val gate = state.quickGate(s)
    // remember por CONTRATO: al cambiar el encargo reutilizado se recalcula la
    // elegida. Arranca en `initial`; si no hay, en el mejor candidato.
    val chosenState = remember(s.key, initial, state.quickReuse) {
        mutableStateOf(initial ?: choice.pick?.session?.id)
    }
    var chosen by chosenState
    // Fills the selection only while nothing is chosen, so a best candidate that arrives late
    // never overrides a pick already made.
    LaunchedEffect(choice.pick?.session?.id) {
        if (chosen == null) choice.pick?.session?.id?.let { chosen = it }
    }
    // Sync externo: una apertura repetida del botón ya abierto cambia
    // `quickOpened`; la elección se actualiza. El borrador sigue intocado.
    val opened = state.quickOpened[s.key]
    LaunchedEffect(opened) {
        if (opened != null) chosen = opened
    }
    // Candidatos filtrados por el alcance del reuso.
    val all = (choice.listos + choice.resto).filter {
        reuse == null || reuse.targets.contains(it.session.id)
    }
    val listos = all.filter { it.listo }
    val resto = all.filter { !it.listo }
    // An empty id counts as no selection. A chosen id missing from the filtered candidates also
    // gives no target, which keeps ready false.
    val sel = chosen?.takeIf { it.isNotEmpty() }?.let { id -> all.firstOrNull { it.session.id == id } }
    val target = sel?.session

    // Borrador del pedido: el default solo hidrata hasta que la usuaria tipea
    // (`edited`), y se recalcula al CAMBIAR la sesión elegida.
    val pedidoState = remember(s.key) { mutableStateOf("") }
    var pedido by pedidoState
    val editedState = remember(s.key) { mutableStateOf(false) }
    var edited by editedState
    LaunchedEffect(target?.id) {
        // The default request is rewritten only before the first edit. Once edited is set,
        // switching target keeps the typed draft.
        if (!edited && sel != null) pedido = EncargoQuick.ask(sel.relacion, s.git)
    }
    // Token delimitador, fijo por sesión.
    val delimiter = remember(s.key) { EncargoQuick.delimiter() }
    // Límites por envío (se usan solo si NO reutiliza un encargo).
    val limitsState = remember(s.key) { mutableStateOf(EncargoQuick.LIMITS_DEFAULT) }
    var limits by limitsState
    val moreState = remember(s.key) { mutableStateOf(false) }
    var more by moreState
    val previewState = remember(s.key) { mutableStateOf(false) }
    var preview by previewState
    val changingState = remember(s.key) { mutableStateOf(false) }
    var changing by changingState
    // Los dos ?: arrancan cerrados.
    val whatIsState = remember(s.key) { mutableStateOf(false) }
    var whatIs by whatIsState
    val howState = remember(s.key) { mutableStateOf(false) }
    var how by howState

    // This is read on every recomposition, so a new contract's shown expiry moves forward each
    // render; 2 hours adds 7,200,000 ms to now.
    val now = System.currentTimeMillis()
    // Vigencia/cupo informativos de la UI: si reutiliza, los del encargo existente;
    // el lifetime de uno NUEVO sale de los límites editables.
    val hastaMs = reuse?.exp ?: (now + limits.horas * 3600_000L)
    val hasta = EncargoApp.hhmm(hastaMs, state.tzOffset(hastaMs))
    // Remaining quota for a reused contract is max minus used, e.g. 10 and 3 give 7. A new one
    // shows the editable limit.
    val left = reuse?.let { it.max - it.used } ?: limits.max
    val inicio = reuse == null && srv?.encargos?.inicio == true
    val free = target?.live == "waiting"
    // El origen tiene que estar libre (`waiting`) para responder.
    val originFree = s.live == "waiting"
    // Tope del pedido: con reutilización, el del contrato existente; nuevo, el
    // del formulario con extras.
    val tope = if (reuse != null) {
        Encargo.pedidoMax(reuse.prefs, reuse.skills ?: emptyList())
    } else {
        EncargoApp.pedidoMax(state.withExtras(EncargoForm(), listOf(s.agentId)))
    }
    // Sending needs a ready candidate, a non-blank request no longer than tope, and both target
    // and origin waiting. The last clause needs the reuse offer, or otherwise an Ok or Recibir
    // gate.
    val ready = sel != null && sel.listo &&
        pedido.isNotBlank() && pedido.length <= tope && free && originFree &&
        (if (reuse != null) EncargoQuick.againOffered(reuse, s.live, now)
            else gate == QuickGate.Ok || gate == QuickGate.Recibir)
    // Closing is ignored while quickBusy is set, so the sheet stays open until that flag clears.
    val close = remember(state) { { if (!state.quickBusy) state.quickFor = null } }
    // Acción de envío compartida (botón y Enter).
    val send = remember(ready, state, reuse, s, target, delimiter, inicio, gate, pedido, limits) {
        { quickSheetSend(ready, state, reuse, s, target, delimiter, inicio, gate, pedidoState, limitsState) }
    }
    Sheet(
        title = if (reuse != null) EncargoQuick.otherAsk(target?.agent)
            else Encargo.texto("boton", mapOf("origen" to s.agent, "destino" to target?.agent))!!,
        onClose = close,
        modalWidth = 440.dp,
        actions = { sheetActions(close, state, target, free, reuse, s, ready, send) },
        onEnter = { send() },
    ) {
        quickSheetContent(s, reuse, chosenState, listos, resto, sel, target, pedidoState, editedState, limitsState,
            changingState, moreState, previewState, whatIsState, howState, state, gate, srv, originFree, clipboard,
            tope, hasta, left, delimiter, inicio, hastaMs)
    }
}

// Footer of the quick sheet: Cancelar, and the send button named for what sending does.
@Composable
private fun sheetActions(
    close: () -> Unit, state: AppState, target: Session?, free: Boolean,
    reuse: EncargoGrant?, s: Session, ready: Boolean, send: () -> Unit,
) {
    Btn("Cancelar", close, BtnKind.Secondary, key = "\u238b", enabled = !state.quickBusy)
    // A busy target outranks the repeat-send label.
    val label = if (target != null && !free) Encargo.texto("trabajando", mapOf("destino" to target.agent))!!
        else if (reuse != null) EncargoQuick.againSend(s.agent) else EncargoQuick.send("Touch ID")
    Btn(label, send, BtnKind.Primary, key = "\u2318\u21a9", enabled = ready && !state.quickBusy)
}

/**
 * Nothing is drawn when the session's agent has no server or no encargos.
 */
@Composable
fun QuickFollowCard(state: AppState, s: Session, f: QuickFollow) {
    // El seguimiento lo decide EncargoQuick.follow: el reloj solo entra en ticks.
    val ss = state.serverOf(s.agentId)?.encargos ?: return
    // `item` may be null. Then no answer is shown.
    val item = EncargoQuick.itemOf(f, ss)
    // Current time in ms, refreshed once a second by the effect below. The clock restarts when
    // `grantHash` changes.
    val dec = remember(f.grantHash) { mutableLongStateOf(System.currentTimeMillis()) }
    // El registro sale de los grants por el grantHash del seguimiento.
    val reg = ss.grants[f.grantHash]
    // El comando del permiso sale del terminal, solo mientras la vida es "permission".
    val comando = if (s.live == "permission") state.termLines(s)?.let(::permissionBlock)?.let(::permissionCommand) else null
    // The time zone offset is taken at the same `dec` instant, so the dates and the clock agree.
    val seg = EncargoQuick.follow(
        seguido = f,
        agente = s.agent,
        vida = s.live,
        depSinceMs = parseIsoMs(s.liveSince),
        item = item,
        reg = reg,
        nowMs = dec.longValue,
        offsetMin = state.tzOffset(dec.longValue),
        prompt = s.prompt,
        comando = comando,
    )
    // The loop reads the `seg` captured when the effect launched, so it never sees `over` change
    // by itself. Since `seg.over` is a key, the effect restarts when it changes. Once it is true
    // the loop doesn't run and the clock stops.
    LaunchedEffect(f.grantHash, seg.over) {
        // El reloj corre mientras el seguimiento no haya terminado.
        while (!seg.over) { delay(1000); dec.longValue = System.currentTimeMillis() }
    }
    // Por defecto, cerrado cuando está replegado: un clic muestra los pasos.
    var expandido by remember(f.grantHash, seg.folded) { mutableStateOf(!seg.folded) }
    Column(
        Modifier.widthIn(max = 720.dp).fillMaxWidth()
            .clip(R.md).background(C.surface).border(1.dp, C.border, R.md).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Título del seguimiento; replegado, el renglón lleva el título de cierre y el enlace
        // para desplegar.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (seg.folded) "✓ ${seg.foldedTitle}" else seg.title,
                Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = T.rowTitle,
            )
            if (seg.folded) {
                // The toggle lives only until `grantHash` or `seg.folded` changes. Then it resets
                // to showing the steps only when the follow is not folded.
                Link(if (expandido) "Ver menos" else "Ver respuesta") { expandido = !expandido }
            }
        }
        // Los pasos salen del seguimiento: cada uno lleva su verbo cuando indica una acción.
        if (expandido) for (paso in seg.steps) {
            val (ico, col) = when (paso.mark) {
                StepMark.Done -> "✓" to C.green
                StepMark.Now -> "●" to C.green
                StepMark.Wait -> "○" to C.muted
                StepMark.Warn -> "●" to C.amber
                StepMark.End -> "■" to C.muted
            }
            Row(verticalAlignment = Alignment.Top) {
                Text(ico, Modifier.width(16.dp), style = T.callout.copy(color = col))
                // El texto del paso en espera va atenuado; la ayuda, debajo.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        paso.text, style = T.callout.copy(
                            color = if (paso.mark == StepMark.Wait) C.muted else C.text2,
                        ),
                    )
                    paso.help?.let { Text(it, style = T.caption) }
                }
                paso.action?.let { accion ->
                    // Solo aceptar va como botón primario.
                    Btn(paso.actionLabel ?: "", {
                        when (accion) {
                            StepAction.Accept -> state.act(s, "accept")
                            StepAction.Terminal -> state.openSession(s, "terminal")
                            // If no session matches the agent and destination, the click does
                            // nothing.
                            StepAction.Open -> state.sessions.firstOrNull { it.agentId == f.agentId && it.id == f.dest }?.let(state::openSession)
                        }
                    }, if (accion == StepAction.Accept) BtnKind.Primary else BtnKind.Secondary, BtnSize.Sm)
                }
            }
        }
        // Desplegado, la respuesta va bajo el aviso del dato, acotada a seis líneas.
        if (expandido) item?.answer?.let { a ->
            Text(Encargo.texto("dato", mapOf("origen" to s.agent, "destino" to f.destAgent))!!, style = T.caption.copy(color = C.amber))
            // Long answers are cut to six lines with an ellipsis.
            Text(a, style = T.body.copy(color = C.text2), maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        seg.footer?.let { Text(it, style = T.caption) }
        // Encargos que este equipo recibe, con el apagado cuando la vista permite configurarlo.
        state.serverOf(s.agentId)?.let { srv ->
            EncargoQuick.recibiendo(ss, state::tzOffset)?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r, Modifier.weight(1f), style = T.caption)
                // The off link appears only when the org view may configure that server's agent.
                if (EncargoApp.canConfigure(state.orgView, srv.saved.agentId)) {
                    Link(Encargo.texto("apagar")!!) { state.setReceive(srv, false) }
                }
            }
            }
        }
        // Terminado el seguimiento: volver a pedir, o pedir más si el contador se agotó con el
        // permiso aún vigente.
        if (seg.over && EncargoQuick.againOffered(reg, s.live, dec.longValue)) {
            // This asks again with the same `grantHash`. "Dar más" below omits it.
            Btn(EncargoQuick.otherAsk(f.destAgent), { state.askQuick(s, f.dest, f.grantHash) }, BtnKind.Secondary, BtnSize.Sm)
        } else if (seg.over && reg != null && EncargoQuick.exhausted(reg) && reg.exp > dec.longValue && state.quickOffered(s)) {
            Btn("Dar más", { state.askQuick(s, f.dest) }, BtnKind.Secondary, BtnSize.Sm)
        }
    }
}

// ── Bloque Kickoff ────────────────────────────────────────────────────────────
//
// La tarjeta con lo que se le pidió al agente: “Le pediste” y el origen
// sobre fondo verde. Plegada sólo deja esa línea; desplegada muestra el
// mensaje completo.

/** Tarjeta `greenBg`: “Le pediste” + origen; alternable para el mensaje. */
@Composable
internal fun KickoffAsk(agent: String, text: String) {
    // Se vuelve a plegar cuando cambia el mensaje.
    var open by remember(text) { mutableStateOf(false) }
    // Caps the card at 720dp wide.
    Column(
        modifier = Modifier.widthIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SectionTitle("Le pediste")
        Box(
            Modifier.clip(R.md).background(C.greenBg)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            // The "!!" throws if Encargo.texto returns null, so the "enviadoApp" key must always
            // resolve; the agent name fills its "origen" slot.
            Text(
                Encargo.texto("enviadoApp", mapOf("origen" to agent))!!,
                style = T.reading.copy(color = C.text),
            )
        }
        // The label tracks the state it toggles. Because open is remembered per text, a new
        // message comes back folded.
        Link(if (open) "Ocultar mensaje" else "Ver mensaje") { open = !open }
        if (open) {
            // The full message is only composed while open, so a folded card shows just the
            // heading and the line above.
            Text(
                text,
                Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp),
                style = T.code.copy(color = C.text2),
            )
        }
    }
}

// One row of the quick sheet: the label takes the free width, the content follows it.
@Composable
private fun Line(label: String, content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 30.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), style = T.body)
        content()
    }
}

// Sends the quick sheet: reuses an existing grant when there is one, otherwise builds
// the kickoff text and starts a new request. The sheet closes once the call succeeds.
private fun quickSheetSend(
    ready: Boolean,
    state: AppState,
    reuse: EncargoGrant?,
    s: Session,
    target: Session?,
    delimiter: String,
    inicio: Boolean,
    gate: QuickGate,
    pedido: MutableState<String>,
    limits: MutableState<EncargoForm>,
) {
    // Nothing is sent while not ready or while a quick call is still running, so repeated taps
    // can't start a second request.
    if (ready && !state.quickBusy) {
        if (reuse != null) {
            // Both branches assume target is non-null whenever the send goes ahead; a null target
            // throws here.
            state.quickAgain(s, target!!, reuse.hash, pedido.value, delimiter) { ok ->
                if (ok) state.quickFor = null
            }
        } else {
            // horas is converted to milliseconds and added to now: 2 hours gives now + 7_200_000.
            // The Long literal keeps the product from overflowing Int.
            val t = System.currentTimeMillis() + limits.value.horas * 3_600_000L
            // Only the first element of the kickoff result is kept, as the text passed on to
            // quickSend.
            val shown = EncargoQuick.sheetKickoff(
                inicio, target!!.id, target.agent, target.title, target.name, target.project,
                pedido.value, t, state.tzOffset(t), limits.value.max, delimiter, s.agent
            ).first
            state.quickSend(
                s, target, pedido.value, limits.value, delimiter, gate == QuickGate.Recibir, shown
            ) { ok ->
                if (ok) state.quickFor = null
            }
        }
    }
}

@Composable
private fun ColumnScope.quickSheetContent(
    s: Session,
    reuse: EncargoGrant?,
    chosen: MutableState<String?>,
    listos: List<QuickCand>,
    resto: List<QuickCand>,
    sel: QuickCand?,
    target: Session?,
    pedido: MutableState<String>,
    edited: MutableState<Boolean>,
    limits: MutableState<EncargoForm>,
    changing: MutableState<Boolean>,
    more: MutableState<Boolean>,
    preview: MutableState<Boolean>,
    whatIs: MutableState<Boolean>,
    how: MutableState<Boolean>,
    state: AppState,
    gate: QuickGate,
    srv: ServerState?,
    originFree: Boolean,
    clipboard: ClipboardManager,
    tope: Int,
    hasta: String,
    left: Int,
    delimiter: String,
    inicio: Boolean,
    hastaMs: Long,
) {
    // With no grant to reuse, the intro cards appear until they have been acknowledged. After that
    // only this link shows, and it reopens the cards through how. Reusing a grant shows neither.
    if (reuse == null && state.prefs.encargosIntro && !how.value) {
        Link("¿Cómo funciona?") { how.value = true }
    } else if (reuse == null) {
        // With no target chosen yet, the intro is worded for "codex" as the receiving agent.
        for ((titulo, cuerpo) in EncargoQuick.intro(s.agent, target?.agent ?: "codex")) {
            Column(
                Modifier.fillMaxWidth().clip(R.md).background(C.surface).padding(10.dp),
            ) {
                Text(titulo, style = T.rowTitle)
                Text(cuerpo, style = T.callout)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Vos no copiaste ni pegaste nada.", modifier = Modifier.weight(1f), style = T.meta)
            Btn("Entendido", {
                // Saving encargosIntro and resetting how means later sheets start on the link
                // instead of the cards.
                state.prefs = state.prefs.copy(encargosIntro = true); state.savePrefs(); how.value = false
            }, BtnKind.Secondary, BtnSize.Sm)
        }
    }

    // The server's saved name is preferred, and the raw s.server stands in when there is no saved
    // entry.
    val gateText = EncargoQuick.gateText(gate, srv?.saved?.name ?: s.server)
    if (gateText != null && reuse == null) {
        Text(gateText, style = T.callout.copy(color = C.amber))
        // Only the Off gate offers the admin message. Other gates show their text alone.
        if (gate == QuickGate.Off) Btn("Copiar mensaje para un admin", {
            clipboard.setText(AnnotatedString(EncargoQuick.adminAsk(srv?.saved?.name ?: s.server)))
            state.okNote = "✓ Copiado"
        }, BtnKind.Secondary, BtnSize.Sm)
    }

    SectionTitle("¿Quién lo revisa?")
    // With no ready candidate, opening an agent is offered only for a new grant that quickCanOpen
    // allows.
    if (listos.isEmpty()) {
        Text(EncargoQuick.noFree(s.project), style = T.callout)
        state.quickOpenAgent(s)?.let { agent ->
            if (reuse == null && state.quickCanOpen(s)) {
                // busy marks an open in flight for this session. Any open in flight, even for
                // another session, disables the button through quickOpening != null.
                val busy = state.quickOpening == s.key
                Btn(
                    text = if (busy) EncargoQuick.opening(agent.id)
                            else EncargoQuick.openLabel(agent.id, s.agent, s.cwd),
                    onClick = { state.quickOpen(s, agent) },
                    kind = BtnKind.Secondary,
                    enabled = state.quickOpening == null,
                )
            }
        }
    } else {
        // Una fila con scroll lateral.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (c in listos) {
                // The highlight follows target, not chosen, so a click shows as selected only once
                // the caller resolves chosen into target.
                val on = c.session.id == target?.id
                Column(
                    Modifier.clip(R.md)
                        .background(if (on) C.greenBg else C.surface)
                        .border(1.dp, if (on) C.green else C.border, R.md)
                        .click({ chosen.value = c.session.id }, label = who(c.session.agent, c.session.name ?: c.session.title), selected = on, shape = R.md)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AgentIcon(c.session.agent, 14.dp); Spacer(Modifier.width(6.dp))
                        Text(who(c.session.agent, c.session.name ?: c.session.title), style = T.body, maxLines = 1)
                    }
                    Text(EncargoQuick.chipSub(c), style = T.meta.copy(color = C.green), maxLines = 1)
                }
            }
        }
    }
    // bypassWhy takes precedence over restReason. A chosen id that no longer resolves to sel gets
    // its own warning, and an empty or null id shows nothing.
    if (sel != null && !sel.listo)
        Text("${who(sel.session.agent, sel.session.name ?: sel.session.title)}: ${bypassWhy(sel.session) ?: EncargoQuick.restReason(sel)}",
            style = T.callout.copy(color = C.amber))
    else if (sel == null && !chosen.value.isNullOrEmpty())
        Text("La sesión elegida ya no está: elegí otra.", style = T.callout.copy(color = C.amber))

    if (resto.isNotEmpty()) {
        Link(if (more.value) "Ver menos" else EncargoQuick.seeMore(resto.size)) { more.value = !more.value }
        if (more.value) for (c in resto) {
            Text("${who(c.session.agent, c.session.name ?: c.session.title)}: ${bypassWhy(c.session) ?: EncargoQuick.restReason(c)}",
                style = T.callout)
            // The hooks hint is shown only for sessions that are not live and carry no block,
            // because a block already states its own reason.
            if (!c.vivo && c.block == null)
                Text("Cómo conectarlo: en el servidor, corré dorberex hooks install y abrí esa sesión de nuevo.",
                    style = T.caption)
        }
    }

    // The request, preview and limits appear only once sel and target are both set.
    if (sel != null && target != null) {
        SectionTitle("¿Qué le pedís?")
        Box(Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(R.sm)
            .background(C.surface).border(1.dp, C.border, R.sm).padding(8.dp), contentAlignment = Alignment.TopStart) {
            Field(pedido.value, { pedido.value = it; edited.value = true }, "¿Qué le pedís?", Modifier.fillMaxWidth(), singleLine = false)
        }
        // Going past tope only turns the counter coral. The text is not cut here.
        Text("${pedido.value.length}/$tope", modifier = Modifier.align(Alignment.End),
            style = T.caption.copy(color = if (pedido.value.length > tope) C.coral else C.muted))
        if (EncargoQuick.unpushed(sel.relacion, s.git))
            Text(Encargo.texto("sinSubir", mapOf("origen" to s.agent, "destino" to target.agent))!!,
                style = T.callout.copy(color = C.amber))
        Link(EncargoQuick.preview(s.agent)) { preview.value = !preview.value }
        if (preview.value) {
            // A reused grant builds its kickoff from the hasta string. A new grant builds it from
            // hastaMs plus the local time-zone offset and whether inicio is set.
            val pv = if (reuse != null) EncargoQuick.kickoff(target.id, target.agent, target.title,
                    pedido.value, hasta, left, delimiter, s.agent)
                    else EncargoQuick.sheetKickoff(inicio, target.id, target.agent, target.title, target.name,
                    target.project, pedido.value, hastaMs, state.tzOffset(hastaMs),
                    left, delimiter, s.agent)
            // The pair carries the text first and an error second. A null text shows the error in
            // coral, and if both are null nothing is shown.
            Text(pv.first ?: pv.second ?: "",
                modifier = Modifier.fillMaxWidth().clip(R.sm).background(C.surface).padding(8.dp),
                style = T.code.copy(color = if (pv.first != null) C.text2 else C.coral))
        }
        // The !! throws if texto returns null for "autoriza". The line quotes limits.max, so edits
        // to the limits show up here at once.
        val linea = if (reuse != null) EncargoQuick.againText(s.agent, left, hasta)
            else Encargo.texto("autoriza", mapOf("origen" to s.agent, "destino" to target.agent,
                "label" to target.title, "hasta" to hasta, "max" to limits.value.max))!!
        Text(linea, style = T.callout.copy(color = C.text2))
        // Preferences are checked against the origin session's agentId only.
        if (reuse == null && state.prefsGo(listOf(s.agentId)))
            Text("Van tus preferencias", style = T.callout.copy(color = C.green))
        if (reuse == null && gate == QuickGate.Recibir) {
            Text(Encargo.texto("recibir")!!, style = T.callout.copy(color = C.text2))
            if (whatIs.value)
                Text("Deja que otras sesiones con un permiso tuyo les escriban a las de este servidor. Nunca les aceptan permisos. Lo apagás en la ficha del servidor.",
                    style = T.caption)
        }
        if (reuse == null) {
            Row {
                Link("Cambiar límites") { changing.value = !changing.value }
                if (gate == QuickGate.Recibir) {
                    Spacer(Modifier.width(12.dp))
                    Link("¿Qué es?") { whatIs.value = !whatIs.value }
                }
            }
        }
        // Una línea por límite.
        if (changing.value && reuse == null) {
            // The duration field takes whole hours; what is not a number is not taken, and the 6h
            // cap of the label holds.
            Line("Hasta cuándo") {
                Box(Modifier.width(92.dp)) { Field(limits.value.horas.toString(), { v -> v.toIntOrNull()?.let { limits.value = limits.value.copy(horas = it.coerceIn(1, 6)) } }, "6h") }
                Spacer(Modifier.width(6.dp))
                Text("(máx. 6h)", style = T.meta)
            }
            Line("Cuántos pedidos") {
                // The request count is read-only, and its change handler ignores input.
                Box(Modifier.width(60.dp)) { Field(limits.value.max.toString(), {}, "", enabled = false) }
                Spacer(Modifier.width(6.dp)); Text("(máx. 5)", style = T.meta)
            }
            Line("Cada uno, hasta") {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(Encargo.texto("capInfo", mapOf("hasta" to hasta,
                        "max" to limits.value.max, "peso" to "hasta ${EncargoApp.minLabel(limits.value.minPorEncargo)} por pedido"))!!,
                        style = T.meta)
                }
            }
            // With no consultas allowed, the line falls back to consultasOff.
            Line("Consultas") { Text(if (limits.value.consultas > 0) "${limits.value.consultas}" else EncargoQuick.consultasOff, style = T.meta) }
            // El campo de nota solo aparece si el servidor lo admite.
            if (srv?.encargos?.notaReady == true) {
                Box(Modifier.fillMaxWidth().clip(R.sm).background(C.surface).border(1.dp, C.border, R.sm)
                    .padding(8.dp), contentAlignment = Alignment.TopStart) {
                    Field(
                        limits.value.nota,
                        { v -> limits.value = limits.value.copy(nota = v) },
                        "Nota para el agente (opcional)",
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // The unlock note appears only for a new grant without inicio when quickLocked reports the
        // session as locked.
        if (reuse == null && !inicio && state.quickLocked(s))
            Text(Encargo.texto("sinInicio", mapOf("bio" to "Touch ID", "origen" to s.agent))!!,
                style = T.caption)
    }

    if (!originFree)
        Text(EncargoQuick.originBusy(s.agent), style = T.callout.copy(color = C.amber))
    state.quickNote?.let { Text(it, style = T.callout.copy(color = C.coral)) }
    // Retry stays visible while this session has an unsent entry. A successful resend clears
    // state.upto, and the button is disabled while quickBusy is set.
    if (state.quickUnsent[s.key] != null)
        Btn("Reintentar", { state.quickResend(s) { ok -> if (ok) state.upto = null } }, BtnKind.Secondary, enabled = !state.quickBusy)
}

// Why a candidate is passed over, as its server says: a session that skips the permissions
// cannot review.
private fun bypassWhy(s: Session): String? = s.bypass
