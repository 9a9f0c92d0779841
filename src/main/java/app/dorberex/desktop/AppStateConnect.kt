package app.dorberex.desktop

import app.dorberex.protocol.AgentUpdateInfo
import app.dorberex.protocol.DeviceClient
import app.dorberex.protocol.Hijo
import app.dorberex.protocol.Previews
import app.dorberex.protocol.Quota
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.ShareInfo
import app.dorberex.protocol.TeamPerson
import app.dorberex.protocol.bool
import app.dorberex.protocol.num
import app.dorberex.protocol.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// La conexión de cada servidor y lo que se trae de él: sesiones, shells, encargos, mensajes.

/** El cliente del hub de [hub]: el registrado, o uno nuevo ya conectado. */
private suspend fun AppState.clientFor(hub: String): DeviceClient = clientLock.withLock {
    clients[hub] ?: DeviceClient(hub, keys).also { c ->
        c.connect()
        c.onClose = { reason -> ui.launch { dropHubClients(c, reason, hub) } }
        clients[hub] = c
    }
}

/** Abre el canal de [s] por su hub, engancha eventos y cierre, y trae su estado. */
internal suspend fun AppState.connectNow(s: ServerState) {
    try {
        val ch = clientFor(s.saved.hub).open(s.saved.agentId, s.saved.agentNoisePublic)
        if (s !in servers) { ch.close(); return }
        s.channel = ch
        ch.onEvent = { ev, data -> ui.launch { handleConnectNowEvent(this@connectNow, s, ch, ev, data) } }
        ch.onClose = { reason -> ui.launch { connectNowOffline(this@connectNow, s, ch, reason) } }
        s.online = true; s.reconnecting = false; s.attempt = 0; s.why = ""; s.offlineSince = null
        s.status = "en línea"
        reload(s)
        probeEncargos(ch, s.saved.agentId)
        probeLaunch(ch, s.saved.agentId)
        fetchEncargos(s)
        touchStatus(s)
        fetchQuotas(s)
        if (s.statsWatchers > 0) runCatching { ch.call("stats.watch", buildJsonObject { put("on", true) }) }
        if (orgView == null && s.org == currentOrg) refreshOrg()
        // Las terminales que quedaron colgadas del canal anterior vuelven a engancharse.
        for (t in tabs + listOfNotNull(preview)) if (t.agentId == s.saved.agentId && t.link != null) reattach(t, s, ch)
    } catch (e: Exception) {
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        if (s in servers) offline(s, humanTimeout(e))
    }
}

/** Qué llave de Touch ID tiene registrada el servidor (solo en una Mac que lo soporta). */
private suspend fun AppState.touchStatus(s: ServerState) {
    if (touchSupport() != app.dorberex.protocol.SeSupport.Ready) return
    val ch = s.channel ?: return
    runCatching { ch.call("se.status") as JsonObject }.onSuccess { s.touch = TouchInfo.fromStatus(it, sePublicKey()) }
}

/** Las cuotas de uso de los agentes de [s] (`quotas.list`); un servidor que no las da queda sin cuotas. */
internal suspend fun AppState.fetchQuotas(s: ServerState) {
    val ch = s.channel ?: return
    runCatching { ch.call("quotas.list") as? JsonObject }.getOrNull()?.let { r ->
        s.quotas = (r["quotas"] as? JsonArray).orEmpty().mapNotNull { runCatching { orgJson.decodeFromJsonElement(Quota.serializer(), it) }.getOrNull() }
    }
}

/** Vuelve a listar las sesiones y las shells de [s] (`sessions.list`). */
internal suspend fun AppState.reload(s: ServerState) {
    val ch = s.channel ?: return
    try {
        val r = ch.call("sessions.list") as? JsonObject ?: return
        putSessions(s, (r["sessions"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { o -> parseSession(s, o) } })
    } catch (e: Exception) {
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        s.status = "en línea · no se pudo listar: ${humanTimeout(e)}"
    }
    reloadShells(s)
}

/** Vuelve a listar las shells de [s] (`shells.list`). */
internal suspend fun AppState.reloadShells(s: ServerState) {
    val ch = s.channel ?: return
    try {
        val r = ch.call("shells.list") as? JsonObject ?: return
        putShells(s, (r["shells"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { o -> parseShell(s, o) } })
    } catch (e: Exception) {
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
    }
}

/** Trae los encargos de [s] (de la sesión [sessionId], o todos). */
internal suspend fun AppState.fetchEncargos(s: ServerState, sessionId: String? = null) {
    if (encargosSupport[s.saved.agentId] != true) return
    val rpc = rpcFor(s) ?: return
    try {
        val r = rpc("encargos.list", buildJsonObject { sessionId?.let { put("sessionId", it) } })
        s.encargos = s.encargos.withList(r, sessionId)
        revisarLotes()
    } catch (e: RpcException) {
        // Un servidor sin encargos sigue andando igual.
    }
}

/** Cambiaron los puertos de una sesión: se actualiza su lista. */
internal fun AppState.onPreview(s: ServerState, change: Previews.Change) {
    putSessions(s, sessions.filter { it.agentId == s.saved.agentId }
        .map { if (it.id == change.sessionId) it.copy(ports = change.ports) else it })
    // El Front abierto se recarga solo cuando su servidor vuelve o se reinicia.
    val op = openPreviews.lastOrNull { it.front && it.agentId == s.saved.agentId && it.sessionId == change.sessionId } ?: return
    val k = FrontLocal.key(op.agentId, op.sessionId)
    if (frontWatches.getOrPut(k) { FrontWatch() }.on(op.port, change.ports)) frontReloads = frontReloads + (k to (frontReloads[k] ?: 0) + 1)
}

/** La organización elegida y mis membresías, preguntadas a un servidor en línea de esa organización. */
internal suspend fun AppState.refreshOrg() {
    val s = orgServers().firstOrNull { it.online } ?: servers.firstOrNull { it.online } ?: return
    val rpc = rpcFor(s) ?: return
    try {
        val r = rpc("org.view", buildJsonObject { currentOrg?.let { put("org", it) } }) as? JsonObject ?: return
        val before = orgView
        orgView = r["view"]?.takeIf { it is JsonObject }?.let { orgJson.decodeFromJsonElement(app.dorberex.protocol.OrgView.serializer(), it) }
        // Los pedidos de entrada nuevos (no los que ya estaban al abrir la organización) se avisan.
        orgView?.takeIf { before?.org == it.org }?.let { v ->
            for (d in v.deviceRequests - before!!.deviceRequests.toSet())
                Notifier.teamRequest(d.text("name") ?: d.text("email") ?: "Alguien", v.name, d.text("device") ?: "otro dispositivo")
        }
        memberships = (r["memberships"] as? JsonArray).orEmpty()
            .map { orgJson.decodeFromJsonElement(app.dorberex.protocol.Membership.serializer(), it) }
        people = (r["people"] as? JsonArray).orEmpty().map { orgJson.decodeFromJsonElement(TeamPerson.serializer(), it) }
        devices = (r["devices"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 1
        encargoPrefs = runCatching { requestEncargoPrefs() }.getOrNull()
    } catch (e: Exception) {
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
    }
}

private val orgJson = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }


/** Una sesión de `sessions.list`, con el nombre y el agentId del servidor que la lista. */
internal fun parseSession(s: ServerState, o: JsonObject): Session? {
    val id = o.text("id") ?: return null
    val share = (o["share"] as? JsonObject)?.let { ShareInfo(it.text("owner"), it.text("access")) }
    val update = (o["update"] as? JsonObject)?.let { AgentUpdateInfo(it.text("version"), it.text("latest")) }
    val hijos = (o["hijos"] as? JsonArray).orEmpty().mapNotNull { h ->
        (h as? JsonObject)?.let { Hijo(it.text("type") ?: "agente", it.text("state") ?: "running", it.num("sinceMs")) }
    }
    return Session(
        server = s.saved.name, agentId = s.saved.agentId, id = id, title = o.text("title") ?: id,
        project = o.text("project"), branch = o.text("branch"), account = o.text("account"), last = o.text("last"),
        live = o.text("live"), cost = (o["cost"] as? JsonPrimitive)?.doubleOrNull, cwd = o.text("cwd"),
        tokens = o.num("tokens") ?: 0L, lastPrompt = o.text("lastPrompt"), prompt = o.text("prompt"),
        agent = o.text("agent") ?: "claude", share = share, control = o.text("control"), liveSince = o.text("liveSince"),
        liveReason = o.text("liveReason"), firstPrompt = o.text("firstPrompt"), summary = o.text("summary"),
        name = o.text("name"), pinned = o.bool("pinned") == true, active = o.bool("active") == true,
        supersededBy = o.text("supersededBy"), orphan = o.bool("orphan") == true, git = o["git"] as? JsonObject,
        ports = o["ports"]?.let { Previews.ports(it) }, update = update, hijos = hijos, pinnedBy = o.text("pinnedBy"),
        enCadena = o.bool("enCadena") == true, bypass = o.text("bypass"),
    )
}

/** Una shell de `shells.list`. */
internal fun parseShell(s: ServerState, o: JsonObject): Shell? {
    val name = o.text("name") ?: return null
    return Shell(s.saved.name, s.saved.agentId, name, o.text("cwd"), o.text("command"), o.bool("attached") == true,
        o.num("created") ?: 0L, o.text("owner"), o.text("access"))
}

/** Los mensajes de `session.messages`: `{messages: [{role, text, timestamp}]}`. */
internal fun parseMessages(r: JsonElement): List<Message> =
    ((r as? JsonObject)?.get("messages") as? JsonArray).orEmpty().mapNotNull { m ->
        (m as? JsonObject)?.let { Message(it.text("role") ?: "assistant", it.text("text") ?: "", it.text("timestamp")) }
    }
