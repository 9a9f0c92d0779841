/*
 * Runs quick actions, encargo calls and preview tunnels against the connected servers, keeping
 * busy flags and notes in AppState. quickRun starts one background job at a time, and the other
 * quick helpers run inside it, throwing to report failure. encargoCall chooses which servers
 * receive a call and retries through askAccess when access is missing. tunnel registers an
 * OpenPreview at once and opens its forwarder in the background. saveFront keeps a capped,
 * most-recent-last map of front settings in prefs.
 */
package app.dorberex.desktop

import app.dorberex.protocol.DeviceClient
import app.dorberex.protocol.EncargoException
import app.dorberex.protocol.Manage
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.PreviewPort
import app.dorberex.protocol.PreviewTunnel
import app.dorberex.protocol.RpcException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Los pasos de encargos, mapa y túneles que usan solo los archivos de este paquete.

internal suspend fun AppState.quickOriginFree(s: ServerState, origin: Session): Boolean {
    // Sessions are re-listed first, so the check sees the server's current state; if the origin
    // session is gone, the result is false.
    reload(s)
    return sessions.firstOrNull { it.key == origin.key }?.live == "waiting"
}

/** Pide acceso a [s] y espera (hasta dos minutos) a que llegue. */
internal suspend fun AppState.quickUnlock(s: ServerState) {
    requestAccess(s)
    val until = System.currentTimeMillis() + 120_000L
    // Polls every 300 ms, about 400 times within the 120 s limit, until elevatedUntil passes the
    // current time; a denied approval stops early with the "locked" error.
    while (s.elevatedUntil < System.currentTimeMillis()) {
        if (System.currentTimeMillis() > until || s.approval?.status == "denied")
            throw EncargoException("No se desbloqueó ${s.saved.name}.", "locked")
        delay(300L)
    }
}

internal suspend fun AppState.quickKick(s: ServerState, rpc: suspend (String, JsonObject) -> JsonElement, origin: Session, text: String) {
    quickKickRequest(rpc, origin, text)
    // lastSent records when this origin was last sent text, keyed by the session key.
    lastSent = lastSent + (origin.key to System.currentTimeMillis())
    reload(s)
}

/** Lo que pide elevación (prender la recepción) se hace con el servidor desbloqueado. */
internal suspend fun AppState.quickSensitive(s: ServerState, rpc: suspend (String, JsonObject) -> JsonElement, enable: suspend () -> Unit) {
    // When receiving is already on, nothing is unlocked or enabled.
    if (s.encargos.receive) return
    if (s.elevatedUntil < System.currentTimeMillis()) quickUnlock(s)
    enable()
}

internal fun AppState.quickRun(s: Session, done: (Boolean) -> Unit, work: suspend () -> Unit) {
    // A call made while another is running is dropped, and its done callback never runs.
    if (quickBusy) return
    quickBusy = true
    quickNote = null
    ui.launch {
        val ok = try {
            work(); true
        } catch (e: Exception) {
            // A plain cancellation is rethrown; finally still clears quickBusy, but done is not
            // called.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            quickNote = (e as? RpcException)?.let { Manage.errorText(it) } ?: humanTimeout(e)
            false
        } finally {
            quickBusy = false
        }
        done(ok)
    }
}

internal fun AppState.encargoCall(m: Mapa, key: String, lote: String?, method: String, what: String, hash: String? = null) {
    // The target agent comes from the lote's node or, without a lote, from the node named by the
    // marco's de; otherwise the first online org server is used.
    val de = lote?.let { id -> m.nodos.firstOrNull { it.id == id }?.agentId }
        ?: m.marcos.firstOrNull { it.key == key }?.let { x -> m.nodos.firstOrNull { it.key == x.de }?.agentId }
    val srv = de?.let { serverOf(it) } ?: orgServers().firstOrNull { it.online } ?: return
    // Parar y cortar van a cada servidor que tiene el reparto o el permiso en su libro; pasar, al del origen.
    val held = if (method == "encargos.pasar") emptyList()
        else servers.filter { s -> lote?.let { l -> s.encargos.lotes.any { it.id == l } } ?: (hash in s.encargos.grants) }
    // The return leaves encargoCall itself, so one offline server cancels the whole call before
    // any flag is set.
    val rpcs = held.ifEmpty { listOf(srv) }.map { s -> s to (rpcFor(s) ?: run { mapaNote = "${s.saved.name} está sin conexión"; return }) }
    lote?.let { loteSending = loteSending + (it to true) }
    actionNote = null
    val job = ui.launch {
        // at tracks the server being called, so access is requested from the one that failed;
        // servers after it are not called.
        var at = srv
        try {
            for ((s, rpc) in rpcs) {
                at = s
                rpc(method, buildJsonObject { lote?.let { put("lote", it) }; hash?.let { put("hash", it) } })
                fetchEncargos(s)
            }
        } catch (e: RpcException) {
            // Sin acceso, se pide y la llamada se repite al darlo (como hacen las hojas).
            if (!askAccess(at, e, what) { encargoCall(m, key, lote, method, what, hash) })
                actionNote = "no se pudo $what: ${Manage.errorText(e)}"
        } finally {
            lote?.let { loteSending = loteSending - it }
        }
    }
    ui.launch { showNoteAfterJoin(job) }
}

internal fun AppState.tunnel(s: Session, p: PreviewPort, front: Boolean): OpenPreview? {
    val srv = serverOf(s.agentId) ?: return null
    // The preview is listed and returned right away, before the tunnel opens; its state changes
    // later.
    val op = OpenPreview(s.agentId, s.server, s.id, s.name ?: s.title, p.port, p.addr, p.path).also { it.front = front }
    openPreviews.add(op)
    val k = FrontLocal.key(s.agentId, s.id)
    val job = ui.launch {
        try {
            // Un canal propio: el túnel toma sus eventos.
            val ch = clientForTunnel(srv.saved.hub).open(srv.saved.agentId, srv.saved.agentNoisePublic)
            val fwd = PreviewForwarder(ChannelLink(ch), TunnelTarget(s.id, p.addr, p.port), ioScope,
                onError = { ui.launch { op.setNote(it) } },
                onEnd = { why -> ui.launch { op.setClosed(why); srv.previewTunnel = openPreviews.any { it.fwd?.closed == false } } })
            op.fwd = fwd
            op.localPort = withContext(Dispatchers.IO) { fwd.start(p.port) }
            op.state = "open"
            FrontLocal.portNote(p.port, op.localPort)?.let { op.setNote(it) }
            srv.previewTunnel = true
            // A front bumps its reload counter; otherwise the local URL opens in the browser.
            if (front) frontReloads = frontReloads + (k to (frontReloads[k] ?: 0) + 1) else browse(op.url)
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            op.setClosed(PreviewTunnel.errorText((e as? RpcException)?.code, e.message))
        }
    }
    if (front) {
        // Only one front job per session key: a new one cancels the previous, and each removes
        // itself on completion.
        frontJobs.put(k, job)?.cancel()
        job.invokeOnCompletion { removeFrontJob(k, job) }
    }
    return op
}

/**
 * Unlike clientFor, this never connects, so a hub with no client fails at once.
 */
private suspend fun AppState.clientForTunnel(hub: String): DeviceClient = clientLock.withLock { clients[hub] }
    ?: throw RpcException("sin conexión con el hub")

internal fun AppState.saveFront(s: Session, f: (FrontSaved?) -> FrontSaved) {
    val k = FrontLocal.key(s.agentId, s.id)
    // Se recuerdan los últimos SAVED_MAX.
    updatePrefs { p -> p.copy(fronts = (p.fronts - k + (k to f(p.fronts[k]))).entries.toList().takeLast(FrontLocal.SAVED_MAX).associate { it.key to it.value }) }
}
