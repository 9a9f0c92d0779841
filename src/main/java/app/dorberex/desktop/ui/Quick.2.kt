package app.dorberex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import app.dorberex.desktop.AppState
import app.dorberex.desktop.Session
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.QuickGate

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
    var chosen by remember(s.key, initial, state.quickReuse) {
        mutableStateOf(initial ?: choice.pick?.session?.id)
    }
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
    var pedido by remember(s.key) { mutableStateOf("") }
    var edited by remember(s.key) { mutableStateOf(false) }
    LaunchedEffect(target?.id) {
        // The default request is rewritten only before the first edit. Once edited is set,
        // switching target keeps the typed draft.
        if (!edited && sel != null) pedido = EncargoQuick.ask(sel.relacion, s.git)
    }
    // Token delimitador, fijo por sesión.
    val delimiter = remember(s.key) { EncargoQuick.delimiter() }
    // Límites por envío (se usan solo si NO reutiliza un encargo).
    var limits by remember(s.key) { mutableStateOf(EncargoQuick.LIMITS_DEFAULT) }
    var more by remember(s.key) { mutableStateOf(false) }
    var preview by remember(s.key) { mutableStateOf(false) }
    var changing by remember(s.key) { mutableStateOf(false) }
    // Los dos ?: arrancan cerrados.
    var whatIs by remember(s.key) { mutableStateOf(false) }
    var how by remember(s.key) { mutableStateOf(false) }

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
        { sendRequest(ready, state, reuse, s, target, delimiter, inicio, gate, pedido, limits) }
    }
    Sheet(
        title = if (reuse != null) EncargoQuick.otherAsk(target?.agent)
            else Encargo.texto("boton", mapOf("origen" to s.agent, "destino" to target?.agent))!!,
        onClose = close,
        modalWidth = 440.dp,
        actions = { sheetActions(close, state, target, free, reuse, s, ready, send) },
        onEnter = { send() },
    ) { sheetContent(reuse, state, s, target, how, gate, srv, listos, sel, resto, more, tope, preview, hasta, left, delimiter, inicio, hastaMs, originFree, clipboard, chosen, pedido, edited, limits, whatIs, changing) }
}
