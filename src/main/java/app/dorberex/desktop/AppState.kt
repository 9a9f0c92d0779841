package app.dorberex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.setValue
import app.dorberex.protocol.AgentStart
import app.dorberex.protocol.AgentStatus
import app.dorberex.protocol.Encargo
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.EncargoConfirm
import app.dorberex.protocol.EncargoDestino
import app.dorberex.protocol.EncargoException
import app.dorberex.protocol.EncargoLote
import app.dorberex.protocol.EncargoMapa
import app.dorberex.protocol.EncargoPrefs
import app.dorberex.protocol.EncargoQuick
import app.dorberex.protocol.Mapa
import app.dorberex.protocol.MapaAccion
import app.dorberex.protocol.Quotas
import app.dorberex.protocol.MapaEncargo
import app.dorberex.protocol.MapaLinea
import app.dorberex.protocol.MapaLote
import app.dorberex.protocol.MapaNodo
import app.dorberex.protocol.MapaPermiso
import app.dorberex.protocol.MapaServidor
import app.dorberex.protocol.MapaSesion
import app.dorberex.protocol.OrgException
import app.dorberex.protocol.PreviewPort
import app.dorberex.protocol.PreviewTunnel
import app.dorberex.protocol.QuickCand
import app.dorberex.protocol.QuickGate
import app.dorberex.protocol.TeamPerson
import app.dorberex.protocol.plural
import app.dorberex.protocol.AvisoRuta
import app.dorberex.protocol.Channel
import app.dorberex.protocol.DeviceClient
import app.dorberex.protocol.EncargoForm
import app.dorberex.protocol.EncargoGrant
import app.dorberex.protocol.EncargoPrefsClient
import app.dorberex.protocol.KillTarget
import app.dorberex.protocol.Manage
import app.dorberex.protocol.Membership
import app.dorberex.protocol.OrgView
import app.dorberex.protocol.PairingCode
import app.dorberex.protocol.ProcInfo
import app.dorberex.protocol.Reconnect
import app.dorberex.protocol.ReporteDraft
import app.dorberex.protocol.ResGroup
import app.dorberex.protocol.RpcException
import app.dorberex.protocol.SeFlow
import app.dorberex.protocol.SeBridge
import app.dorberex.protocol.SeSupport
import app.dorberex.protocol.SeTarget
import app.dorberex.protocol.SetupMarks
import app.dorberex.protocol.QuickFollow
import app.dorberex.protocol.b64u
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.awt.Desktop
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetListener
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Análisis del marcador ISO de tiempo. Un valor nulo o que no se
// puede leer cuenta como 0.
fun parseIsoMs(iso: String?): Long =
    runCatching { iso?.let { Instant.parse(it).toEpochMilli() } }.getOrNull() ?: 0

// Tipo de app de escritorio según el sistema operativo.
fun desktopAppKind(): String {
    val os = System.getProperty("os.name").lowercase()
    return when {
        // "mac" is checked before "win", since a name such as "darwin" contains both.
        os.contains("mac") -> "mac"
        os.contains("win") -> "windows"
        else -> "linux"
    }
}

/** Si la app corre en macOS. */
val isMac: Boolean = desktopAppKind() == "mac"

/**
 * Only drop is forwarded to this DropTarget. Drag enter, over and exit keep DropTargetAdapter's
 * empty methods.
 */
internal fun DropTarget.dropTargetListenerCompat(): DropTargetListener {
    return object : DropTargetAdapter() {
        override fun drop(dtde: DropTargetDropEvent) {
            this@dropTargetListenerCompat.drop(dtde)
        }
    }
}

/**
 * Any message containing "timeout", in any case, is shown as a timeout. Otherwise the raw message
 * is shown.
 */
fun humanTimeout(e: Exception) =
    if (e is TimeoutCancellationException || e is RpcException && e.code == "timeout" ||
        e.message?.contains("timeout", true) == true
    ) "el servidor no contestó a tiempo" else (e.message ?: "algo falló en el camino")

/**
 * El estado de la app: los servidores guardados y su conexión, las sesiones y shells que listan,
 * las pestañas, los avisos y las hojas abiertas. Lo que la interfaz lee es estado de Compose; al
 * crearse carga lo guardado en disco y conecta cada servidor.
 */
class AppState {
    /** Corrutinas de la interfaz (hilo de Swing) y de entrada/salida. */
    val ui = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Ventana y app ────────────────────────────────────────────────────────────────────────
    var onQuit: () -> Unit = {}
    var hideWindow: () -> Unit = {}
    var focusTick by mutableStateOf(0)
    var aboutOpen by mutableStateOf(false)
    var settingsOpen by mutableStateOf(false)
    var teamOpen by mutableStateOf(false)
    /** La solapa con la que se abrió la ventana Equipo ("org", "invites"); null = la primera. */
    var teamTab by mutableStateOf<String?>(null)
    var files by mutableStateOf<FilesState?>(null)
    var focusRegion by mutableStateOf<String?>(null)
    /** La vista de la interfaz clásica ("all", "needs" o un agentId). */
    var view by mutableStateOf("all")
    var dropTarget: DropTarget? = null
    var windowFills by mutableStateOf(false)
    var prefs by mutableStateOf(UiPrefs.load())
    /** La interfaz nueva, salvo que las preferencias o `-Ddorberex.ui` pidan la clásica. */
    val useV2: Boolean get() = (System.getProperty("dorberex.ui") ?: prefs.ui) != "classic"

    // ── Hojas y foco ─────────────────────────────────────────────────────────────────────────
    var paletteOpen by mutableStateOf(false)
    var shortcutsOpen by mutableStateOf(false)
    var pairOpen by mutableStateOf(false)
    /** Sube con cada servidor emparejado: la hoja de emparejar se cierra sola. */
    var pairOk by mutableStateOf(0)
    var helpSheet by mutableStateOf(false)
    val helpShown: Boolean get() = !helpSheet
    var reportesSheet by mutableStateOf(false)
    /** Si el conector de reportes está habilitado (se pregunta al arrancar). */
    var reportesShown by mutableStateOf(false)
    /** El texto con el que se abrió la hoja de reportes. */
    var reportePrefill by mutableStateOf<String?>(null)
    var reporteDraft by mutableStateOf(Store.reporteDraft())
    var setupOpen by mutableStateOf(false)
    private var setupMarks by mutableStateOf(Store.setupMarks()[setupKey(Store.org())] ?: SetupMarks())
    /** The setup card's marks; a change is saved to setup.json (SetupSection writes back what it works out). */
    var setup: SetupMarks
        get() = setupMarks
        set(v) {
            if (v == setupMarks) return
            setupMarks = v
            Store.saveSetupMarks(Store.setupMarks() + (setupKey(currentOrg) to v))
        }
    var listQuery by mutableStateOf("")
    var filterQuery by mutableStateOf("")
    var listSel by mutableStateOf<String?>(null)
    var listFocus by mutableStateOf(0)
    var searchFocus by mutableStateOf(0)
    var sidebarFocus by mutableStateOf(0)
    var nowFocus by mutableStateOf(0)
    var stripFocus by mutableStateOf(0)
    var replyFocus by mutableStateOf(0)
    var teamInviteFocus by mutableStateOf(0)
    var compactList by mutableStateOf(false)
    var listPaneFocused by mutableStateOf(false)
    /** El campo de texto que tiene el foco, si hay uno. */
    var fieldOwner by mutableStateOf<Any?>(null)
    val fieldFocused: Boolean get() = fieldOwner != null
    var dormantOpen by mutableStateOf(false)
    var olderShown by mutableStateOf<Map<String, Int>>(emptyMap())
    var nowSel by mutableStateOf<String?>(null)
    var nowSelAt by mutableStateOf(0L)
    var stripShownAt by mutableStateOf(0L)
        private set
    /** La vista Ahora se ve: no hay pestaña delante. */
    val nowVisible: Boolean get() = shown == null

    // ── Avisos ───────────────────────────────────────────────────────────────────────────────
    var log by mutableStateOf<String?>(null)
    var hint by mutableStateOf<String?>(null)
    /** El aviso de la barra de estado, con el nombre que le da el menú de organizaciones. */
    var statusLine: String? by this::log
    var okNote by mutableStateOf<String?>(null)
    var actionNote by mutableStateOf<String?>(null)
    var avisoLote by mutableStateOf<Pair<String, AvisoRuta>?>(null)
    @JvmName("putLog") fun setLog(text: String?) { log = text }
    @JvmName("putHint") fun setHint(text: String?) { hint = text }
    @JvmName("putOkNote") fun setOkNote(text: String?) { okNote = text }
    @JvmName("putPaletteOpen") fun setPaletteOpen(open: Boolean) { paletteOpen = open }
    @JvmName("putShortcutsOpen") fun setShortcutsOpen(open: Boolean) { shortcutsOpen = open }
    @JvmName("putPairOpen") fun setPairOpen(open: Boolean) { pairOpen = open }
    fun openAddServer() { pairOpen = true }

    // ── Servidores, conexión y organización ──────────────────────────────────────────────────
    val servers = mutableStateListOf<ServerState>().apply { addAll(Store.servers().map(::ServerState)) }
    /** Un cliente por hub (SavedServer.hub). */
    val clients = HashMap<String, DeviceClient>()
    val clientLock = Mutex()
    /** La acción que espera una aprobación: agentId y qué reintentar. */
    var pendingRetry: Pair<String, () -> Unit>? = null
    var forgetting by mutableStateOf<ServerState?>(null)
        private set
    private var forgotAt = 0
    var orgView by mutableStateOf<OrgView?>(null)
    var memberships by mutableStateOf<List<Membership>>(emptyList())
    var currentOrg by mutableStateOf(Store.org())
        private set
    var googleEmail by mutableStateOf(GoogleLogin.saved()?.email)
        private set
    var offlineMode by mutableStateOf(false)
    var people by mutableStateOf<List<TeamPerson>>(emptyList())
    var devices by mutableStateOf(1)
    var installToken by mutableStateOf<InstallToken?>(null)
    val encargosSupport = mutableStateMapOf<String, Boolean>()
    val launchSupport = mutableStateMapOf<String, Boolean>()

    // ── Llaves del dispositivo y Touch ID ────────────────────────────────────────────────────
    /** Las llaves de este dispositivo (secret store; se crean la primera vez). */
    val keys by lazy { Store.keys() }
    val deviceId: String get() = b64u(keys.signPublic)
    val seKeys = SeKeyStore()
    val seBridge: SeBridge = if (System.getProperty("dorberex.se") == "stand-in") app.dorberex.stub.softSecureKey(seKeys) else NativeSecureKey
    val touchFlow by lazy { SeFlow(seBridge, seKeys, deviceId) }
    /** La pública de la llave del Secure Enclave, leída una vez; Touch ID la borra al registrar. */
    var myPublicKey: String? = null
    fun touchSupport(): SeSupport = seBridge.support()

    /** Vuelven a preguntar `org.status` al servidor de [agentId]. */
    suspend fun probeEncargos(agentId: String) { serverOf(agentId)?.channel?.let { probeEncargos(it, agentId) } }
    suspend fun probeLaunch(agentId: String) { serverOf(agentId)?.channel?.let { probeLaunch(it, agentId) } }

    // ── Sesiones, shells y pestañas ──────────────────────────────────────────────────────────
    var sessions by mutableStateOf<List<Session>>(emptyList())
        private set
    var shells by mutableStateOf<List<Shell>>(emptyList())
        private set
    var tombstones by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var lastSent by mutableStateOf<Map<String, Long>>(emptyMap())
        internal set
    var acting by mutableStateOf<Set<String>>(emptySet())
        private set
    var agentLines by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    val tabs = mutableStateListOf<Tab>()
    var active by mutableStateOf<Tab?>(null)
        private set
    var preview by mutableStateOf<Tab?>(null)
        private set
    var shown by mutableStateOf<Tab?>(null)
        private set
    private val history = mutableListOf<String?>(null)
    private var historyAt = 0
    private var newShells = 0
    var startForm by mutableStateOf<StartForm?>(null)
    var archived by mutableStateOf<Session?>(null)
    var renameFor by mutableStateOf<Session?>(null)
    var shareFor by mutableStateOf<Session?>(null)
    var shareNote by mutableStateOf<String?>(null)
    var readFor by mutableStateOf<Session?>(null)
    var rejecting by mutableStateOf<String?>(null)
        private set
    var replying by mutableStateOf<String?>(null)
        private set
    var killShellFor by mutableStateOf<Shell?>(null)
    var killAsk by mutableStateOf<Pair<KillTarget, String>?>(null)
    var killNote by mutableStateOf<String?>(null)
    var procsFor by mutableStateOf<Session?>(null)
    @JvmName("putShareFor") fun setShareFor(s: Session?) { shareFor = s }
    @JvmName("putShareNote") fun setShareNote(n: String?) { shareNote = n }
    @JvmName("putReadFor") fun setReadFor(s: Session?) { readFor = s }
    @JvmName("putRejecting") fun setRejecting(key: String?) { rejecting = key }
    @JvmName("putReplying") fun setReplying(key: String?) { replying = key }

    // ── Encargos, mapa y previews (lo que solo se usa acá, en AppStateEncargos.kt) ──────────
    var encargosFor by mutableStateOf<ServerState?>(null)
    var desdeCeroFor by mutableStateOf<Session?>(null)
    var repartirFor by mutableStateOf<Session?>(null)
    var loteOpen by mutableStateOf<String?>(null)
    var revokeAsk by mutableStateOf<Pair<Session, EncargoGrant>?>(null)
    var loteSending by mutableStateOf<Map<String, Boolean>>(emptyMap())
    val desdeCeroSlowMs = 20_000L
    var quickFor by mutableStateOf<Pair<Session, String?>?>(null)
    var quickBusy by mutableStateOf(false)
    var quickFollows by mutableStateOf<Map<String, QuickFollow>>(emptyMap())
    var quickOpened by mutableStateOf<Map<String, String>>(emptyMap())
    var quickUnsent by mutableStateOf<Map<String, QuickUnsent>>(emptyMap())
    var quickReuse by mutableStateOf<String?>(null)
    var quickOpening by mutableStateOf<String?>(null)
    var quickNote by mutableStateOf<String?>(null)
    /** El reenvío al que apunta «Reintentar» (la sesión de origen). */
    var upto by mutableStateOf<String?>(null)
    var mapaSel by mutableStateOf<String?>(null)
    var mapaNote by mutableStateOf<String?>(null)
    var mapaParar by mutableStateOf<String?>(null)
    var mapaSubs by mutableStateOf(false)
    var mapaTodas by mutableStateOf(false)
    var mapaAbiertas by mutableStateOf<Set<String>>(emptySet())
    val openPreviews = mutableStateListOf<OpenPreview>()
    val frontJobs = HashMap<String, Job>()
    /** Por Front abierto: si su servidor volvió o se reinició (se recarga la vista). */
    val frontWatches = HashMap<String, FrontWatch>()
    var frontReloads by mutableStateOf<Map<String, Int>>(emptyMap())
    val frontHints: MutableSet<String> = mutableStateSetOf()
    var frontWidth: Int
        get() = prefs.frontWidth.takeIf { it > 0 } ?: FrontLocal.DEFAULT_WIDTH
        set(v) = updatePrefs { it.copy(frontWidth = v) }
    val loteAvisados = HashSet<String>()

    init {
        ui.launch { start() }
    }

    // ── Arranque y cierre ────────────────────────────────────────────────────────────────────

    /** Conecta cada servidor guardado y arranca lo que corre de fondo. */
    private suspend fun start() {
        servers.forEach { connect(it) }
        ui.launch { watchWake() }
        ui.launch { updaterLoop() }
        ui.launch {
            // La organización y los reportes se preguntan a un servidor conectado: se espera al primero.
            while (servers.none { it.online }) delay(1_000L)
            reportesShown = runCatching { reportesEnabled() }.getOrDefault(false)
            googleRefresh()
            while (true) { refreshOrg(); delay(60_000L) }
        }
    }

    /** Cierra las conexiones, deja lista una actualización bajada y sale. */
    fun quit() {
        if (Updater.ready != null) runCatching { Updater.apply(relaunch = false) }
        exit()
    }

    private fun exit() {
        clients.values.toList().forEach { runCatching { it.onClose = null; it.drop() } }
        onQuit()
    }

    /** Letra de la terminal: +1/−1 punto, o el tamaño real con null. */
    fun fontStep(delta: Float?) {
        val widgets = (tabs + listOfNotNull(preview)).mapNotNull { it.term?.widget }
        TermFont.set(if (delta == null) TermFont.DEFAULT else TermFont.size + delta, widgets)
        setHint("Letra de la terminal: ${TermFont.size.toString().removeSuffix(".0")} pt")
    }

    fun updatePrefs(f: (UiPrefs) -> UiPrefs) {
        prefs = f(prefs)
        savePrefs()
    }

    fun savePrefs() {
        UiPrefs.save(prefs).onFailure { setLog("no se pudieron guardar las preferencias: ${it.message}") }
    }

    fun rememberMode(mode: String) = updatePrefs { it.copy(sessionMode = mode) }

    /** La diferencia con UTC, en minutos, de la zona de esta máquina en el instante [ms]. */
    fun tzOffset(ms: Long): Int = ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(ms)).totalSeconds / 60

    fun tzOffsetAt(ms: Long): Int? = tzOffset(ms)

    fun browse(url: String) = browseUrl(url)

    // ── Actualizaciones ──────────────────────────────────────────────────────────────────────

    /** Chequea al arrancar y cada seis horas; aplica sola lo bajado cuando nadie usa la app. */
    private suspend fun updaterLoop() {
        var lastCheck = 0L
        while (true) {
            val now = System.currentTimeMillis()
            if (now - lastCheck >= UPDATE_EVERY_MS) {
                lastCheck = now
                runCatching { withContext(Dispatchers.IO) { Updater.check() } }
                    .onFailure { Updater.note = it.message }
            }
            // Sin foco hace 30 min y sin tocar nada: se instala y vuelve a abrir en segundo plano.
            if (Updater.ready != null && !Updater.focused && now - Updater.blurredAt > IDLE_MS &&
                now - Updater.lastInput > IDLE_MS
            ) {
                runCatching { Updater.apply(relaunch = true, background = true) }.onSuccess { exit() }
            }
            delay(60_000L)
        }
    }

    fun checkUpdatesNow() {
        setLog("buscando actualizaciones…")
        ui.launch {
            val r = runCatching { withContext(Dispatchers.IO) { Updater.check() } }
            Updater.note = r.exceptionOrNull()?.message
            setLog(when {
                r.isFailure -> "no se pudo actualizar: ${r.exceptionOrNull()?.message}"
                r.getOrNull() != null -> "Dorberex ${r.getOrNull()!!.version} está lista: reiniciá para usarla"
                Updater.available != null -> "hay una versión nueva: ${Updater.available!!.version}"
                else -> Updater.blocked()?.let { "no se actualiza: $it" } ?: "Dorberex ${Updater.version} está al día"
            })
        }
    }

    /** «Reiniciar ahora»: instala la versión bajada y vuelve a abrir la app. */
    fun updateNow() {
        if (Updater.ready == null) return
        runCatching { Updater.apply(relaunch = true) }
            .onSuccess { exit() }
            .onFailure { setLog("no se pudo actualizar: ${it.message}") }
    }

    // ── Servidores ───────────────────────────────────────────────────────────────────────────

    fun serverOf(agentId: String): ServerState? = servers.firstOrNull { it.saved.agentId == agentId }
    fun isOnline(agentId: String): Boolean = serverOf(agentId)?.online == true
    fun orgServers(): List<ServerState> = servers.filter { it.org == currentOrg }
    private fun inOrg(agentId: String) = serverOf(agentId)?.org == currentOrg
    fun orgSessions(): List<Session> = sessions.filter { inOrg(it.agentId) }
    fun orgShells(): List<Shell> = shells.filter { inOrg(it.agentId) }
    fun startServers(): List<ServerState> = orgServers().filter { it.online && canLaunch(it) }
    fun shellServers(): List<ServerState> = orgServers().filter { it.online }
    /** Si el servidor sabe abrir agentes (lo dice `org.status`). */
    fun canLaunch(s: ServerState): Boolean = launchSupport[s.saved.agentId] == true

    /** El llamado a un servidor por su canal, con el tope de cada método; null sin conexión. */
    fun rpcFor(s: ServerState): (suspend (String, JsonObject) -> JsonElement)? {
        val ch = s.channel ?: return null
        return { m, p -> rpcCall(ch, m, p) }
    }

    /** Conecta (o reconecta) [s] en segundo plano. */
    fun connect(s: ServerState) {
        s.retryJob?.cancel()
        s.connectJob?.cancel()
        if (!s.reconnecting) s.status = "conectando…"
        s.connectJob = ui.launch { connectNow(s) }
    }

    /** Sin conexión por [reason]; se reintenta en [retryIn] ms. */
    fun offline(s: ServerState, reason: String, retryIn: Long = Reconnect.delayFor(s.attempt, false)) {
        val wasOnline = s.online
        s.channel = null
        s.online = false
        s.why = reason
        if (s.offlineSince == null) s.offlineSince = System.currentTimeMillis()
        // Recién caído se muestra reconectando; a los 3 s sin volver pasa a desaparecido.
        if (wasOnline) {
            s.reconnecting = true
            s.status = "reconectando…"
            ui.launch { goneIfStillOffline(s) }
            for (t in tabs + listOfNotNull(preview)) if (t.agentId == s.saved.agentId && t.term != null) cutTerm(t)
        } else if (!s.reconnecting) s.status = "sin conexión: $reason"
        s.attempt++
        s.retryJob?.cancel()
        s.retryJob = ui.launch { reconnectIfOffline(retryIn, s) }
    }

    /** Sigue sin volver: deja de contarse como reconectando. */
    fun gone(s: ServerState) {
        s.reconnecting = false
        s.status = "sin conexión: ${s.why}"
    }

    /** Empareja el servidor del código [code] ("dorberex1.…") y lo conecta; devuelve por qué no, o null. */
    fun pair(code: String): String? {
        val p = runCatching { PairingCode.parse(code) }.getOrElse { return it.message ?: "código inválido" }
        addServer(SavedServer(p.hub, p.agentId, p.agentNoisePublic, p.name, p.org))
        return null
    }

    internal fun addServer(saved: SavedServer) {
        // El primer servidor de una organización la deja elegida.
        if (orgServers().isEmpty() && saved.org != currentOrg) switchOrg(saved.org)
        servers.removeAll { it.saved.agentId == saved.agentId }
        val s = ServerState(saved)
        servers.add(s)
        saveServers()
        connect(s)
        pairOk++
    }

    private fun saveServers() = runCatching { Store.saveServers(servers.map { it.saved }) }
        .onFailure { setLog("no se pudo guardar la lista de servidores: ${it.message}") }

    /** Olvida [s]: se va de la lista y se puede deshacer mientras dure el aviso. */
    fun forgetServer(s: ServerState) {
        forgetting?.let { finishForget(it) }
        val i = servers.indexOf(s)
        if (i < 0) return
        forgotAt = i
        servers.removeAt(i)
        forgetting = s
        saveServers()
        s.retryJob?.cancel(); s.connectJob?.cancel()
        dropServer(s)
        ui.launch {
            delay(8_000L)
            if (forgetting === s) finishForget(s)
        }
    }

    fun undoForget() {
        val s = forgetting ?: return
        forgetting = null
        servers.add(forgotAt.coerceIn(0, servers.size), s)
        saveServers()
        s.attempt = 0
        connect(s)
    }

    private fun finishForget(s: ServerState) {
        if (forgetting === s) forgetting = null
        tabs.filter { it.agentId == s.saved.agentId }.forEach { closeTab(it) }
    }

    /** Cierra el canal de [s] y borra sus sesiones y shells de la lista. */
    private fun dropServer(s: ServerState) {
        val ch = s.channel
        s.channel = null
        s.online = false
        ch?.let { it.onClose = null; ioScope.launch { runCatching { it.close() } } }
        sessions = sessions.filter { it.agentId != s.saved.agentId }
        shells = shells.filter { it.agentId != s.saved.agentId }
    }

    /** Muestra la página del servidor (una pestaña "srv:agentId"). */
    fun showServer(s: ServerState, focus: Boolean = false) {
        val key = "srv:${s.saved.agentId}"
        val t = tabFor(key) ?: Tab(key, s.saved.agentId, s.saved.name, s.saved.name, null, null)
        focus(t)
        if (focus) focusRegion = "workspace"
    }

    // ── Aprobaciones y Touch ID ──────────────────────────────────────────────────────────────

    /**
     * Si [e] dice que el servidor pide tu aprobación: deja [retry] para cuando llegue y pide
     * acceso. true = se pidió; false = es otro error.
     */
    fun askAccess(s: ServerState, e: RpcException, what: String, retry: () -> Unit): Boolean {
        if (e.code != LOCKED) return false
        pendingRetry = s.saved.agentId to retry
        requestAccess(s, what)
        return true
    }

    /** Pide acceso a [s]: con Touch ID si esta Mac lo usa con ese servidor, si no al teléfono. */
    fun requestAccess(s: ServerState) = requestAccess(s, null)

    private fun requestAccess(s: ServerState, what: String?) {
        val rpc = rpcFor(s) ?: run { setLog("${s.saved.name} está sin conexión"); return }
        if (TouchText.usesTouchId(touchSupport(), s.touch)) {
            val now = System.currentTimeMillis()
            val others = servers.filter {
                it !== s && it.online && it.elevatedUntil < now && it.touch.kind == TouchKind.Active
            }
            val targets = (listOf(s) + others).mapNotNull { t -> rpcFor(t)?.let { SeTarget(t.saved.agentId, t.saved.name, it) } }
            ui.launch {
                val r = touchIdUnlock(this@AppState, s, targets)[s.saved.agentId]
                if (r is app.dorberex.protocol.SeOutcome.Unlocked) {
                    s.approval = null
                    pendingRetry?.takeIf { it.first == s.saved.agentId }?.let { pendingRetry = null; it.second() }
                }
            }
            return
        }
        // Una aprobación vigente sigue sirviendo: no se pide otra.
        s.approval?.let { if (it.exp > System.currentTimeMillis() && it.status == null) return }
        ui.launch {
            try {
                val r = rpc("auth.request", buildJsonObject { what?.let { put("what", it) } }) as JsonObject
                s.approval = Approval(
                    reqId = r.str("reqId") ?: "", code = r.str("code") ?: "",
                    exp = r.long("exp") ?: (System.currentTimeMillis() + 120_000L),
                    note = r.str("note") ?: what, kind = r.str("kind") ?: "code",
                )
            } catch (e: Exception) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                setLog("no se pudo pedir acceso a ${s.saved.name}: ${humanTimeout(e)}")
            }
        }
    }

    /** La pública de la llave Touch ID de esta Mac, si hay. */
    internal fun sePublicKey(): String? = myPublicKey ?: seKeys.loadNow()?.publicKey?.also { myPublicKey = it }

    // ── Organización y cuenta ────────────────────────────────────────────────────────────────

    fun switchOrg(org: String?) {
        currentOrg = org
        Store.saveOrg(org)
        setup = Store.setupMarks()[setupKey(org)] ?: SetupMarks()
        updatePrefs { it.copy(servers = emptySet()) }
        showNow()
        ui.launch { refreshOrg() }
    }

    /** Entrar con Google (optativo): la cuenta queda atada a la llave de este dispositivo. */
    fun signInFirst() {
        val cfg = GoogleLogin.config() ?: run { setLog("Falta el cliente de Google: DORBEREX_GOOGLE_CLIENT_ID o google.json"); return }
        setLog("Seguí en el navegador para entrar con Google…")
        ui.launch {
            try {
                val t = HttpClient(Java).use { GoogleLogin.signIn(it, cfg, GoogleLogin.nonceFor(keys.signPublic)) }
                GoogleLogin.save(GoogleSession(t.email, t.refreshToken))
                googleEmail = t.email
                googleLinked(t.idToken)
                setLog("Entraste como ${t.email}")
            } catch (e: Exception) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                setLog("No se pudo entrar con Google: ${humanTimeout(e)}")
            }
        }
    }

    /** Con la sesión guardada, renueva el token al arrancar y se lo presenta al hub. */
    private suspend fun googleRefresh() {
        val rt = GoogleLogin.saved()?.refreshToken ?: return
        val cfg = GoogleLogin.config() ?: return
        runCatching { HttpClient(Java).use { GoogleLogin.refresh(it, cfg, rt) } }.onSuccess { googleLinked(it.idToken) }
    }

    /** El hub suma las organizaciones de esa cuenta a este dispositivo. */
    private suspend fun googleLinked(idToken: String) {
        runCatching { orgCall("org.signIn", buildJsonObject { put("idToken", idToken) }) }
        refreshOrg()
    }

    fun signOut() {
        GoogleLogin.save(null)
        googleEmail = null
        ui.launch { runCatching { orgCall("org.signOut", JsonObject(emptyMap())) }; refreshOrg() }
    }

    /** Las urgentes de otras organizaciones, por organización. */
    fun pendingElsewhere(): Map<String, Int> = sessions
        .filter { s -> serverOf(s.agentId)?.org.let { it != null && it != currentOrg } && statusOf(s).urgent &&
            s.canAct(orgView?.sub) && isOnline(s.agentId) }
        .groupingBy { serverOf(it.agentId)!!.org!! }.eachCount()

    /** El nombre de una persona del equipo por su id, si se conoce. */
    fun personName(sub: String?): String? = if (sub == null) null
        else people.firstOrNull { it.sub == sub }?.let { it.name ?: it.email }

    /** Cuántos dispositivos tiene esta cuenta (este incluido). */
    fun myDevices(): Int = devices

    // ── Sesiones ─────────────────────────────────────────────────────────────────────────────

    fun statusOf(s: Session): Status = status(s, prefs.seen, tombstones)

    internal fun putSessions(s: ServerState, list: List<Session>) {
        val before = sessions.filter { it.agentId == s.saved.agentId }.associate { it.key to statusOf(it) }
        val sinceBefore = sessions.filter { it.agentId == s.saved.agentId }.associate { it.key to it.liveSince }
        sessions = sessions.filter { it.agentId != s.saved.agentId } + list
        // Los permisos descartados que ya cambiaron no hacen falta.
        tombstones = tombstones.filter { (k, since) -> sessions.any { it.key == k && (it.liveSince ?: "") == since } }
        // Una pregunta nueva trae lo último que dijo el agente (sus opciones); el Resultado mostrado que cambió se recarga.
        for (x in list) if (before[x.key] != statusOf(x) || sinceBefore[x.key] != x.liveSince) {
            val t = shown?.takeIf { it.mode == "messages" && it.session?.key == x.key }
            if (t != null) loadMessages(t) else if (statusOf(x) == Status.Question) loadMessages(sessionTab(x))
        }
        if (s.loadedOnce) for (x in list) {
            val st = statusOf(x)
            if (before[x.key] != st && (st.urgent || st == Status.Done) && x.canAct(orgView?.sub)) Notifier.notify(x, st)
        }
        s.loadedOnce = true
        Notifier.badge(orgSessions().count { statusOf(it).urgent && it.canAct(orgView?.sub) && isOnline(it.agentId) })
    }

    internal fun putShells(s: ServerState, list: List<Shell>) {
        shells = shells.filter { it.agentId != s.saved.agentId } + list
    }

    fun markShown(s: Session) = updatePrefs { it.copy(seen = it.seen + (s.key to (s.liveSince ?: ""))) }

    fun markAllSeen() = updatePrefs { p ->
        p.copy(seen = p.seen + orgSessions().filter { statusOf(it) == Status.Done }.associate { it.key to (it.liveSince ?: "") })
    }

    /** Fija o desfija: lo fijado en el servidor (un encargo) se desfija allá; lo demás, acá. */
    fun togglePin(s: Session) {
        val srv = serverOf(s.agentId)
        val rpc = srv?.let { rpcFor(it) }
        if (s.pinned && srv != null && rpc != null) ui.launch { fijarEncargo(rpc, this@AppState, false, s, srv) }
        else updatePrefs { p -> p.copy(pins = if (s.key in p.pins) p.pins - s.key else p.pins + s.key) }
    }

    fun permit(s: Session) = act(s, "permit")
    fun reject(s: Session) = act(s, "reject")
    fun reply(s: Session, text: String) = act(s, "send", text)
    fun interrupt(s: Session) = act(s, "interrupt")
    fun act(s: Session, action: String) = act(s, action, null)

    /** Manda la acción [action] a la sesión; lo que pide aprobación se reintenta al aprobarse. */
    private fun act(s: Session, action: String, text: String?, then: () -> Unit = {}) {
        val srv = serverOf(s.agentId) ?: return
        val rpc = rpcFor(srv) ?: run { actionNote = "${srv.saved.name} está sin conexión"; return }
        if (s.key in acting) return
        acting = acting + s.key
        if (rejecting == s.key) rejecting = null
        if (replying == s.key) replying = null
        ui.launch {
            try {
                rpc("action", buildJsonObject {
                    put("id", s.id); put("action", action); text?.let { put("text", it) }
                })
                lastSent = lastSent + (s.key to System.currentTimeMillis())
                if (action == "permit" || action == "reject") tombstones = tombstones + (s.key to (s.liveSince ?: ""))
                then()
                acting = acting - s.key
                reload(srv)
            } catch (e: RpcException) {
                if (!askAccess(srv, e, "${ACTION_WHAT[action] ?: action} en «${(s.name ?: s.title).take(40)}»") { act(s, action, text, then) })
                    actionNote = "no se pudo ${ACTION_WHAT[action] ?: action}: ${Manage.errorText(e)}"
            } catch (e: Exception) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                actionNote = "no se pudo ${ACTION_WHAT[action] ?: action}: ${humanTimeout(e)}"
            } finally {
                acting = acting - s.key
            }
        }
    }

    fun canArchive(s: Session): Boolean = s.canAct(orgView?.sub) && isOnline(s.agentId)
    fun canRename(s: Session): Boolean = s.canAct(orgView?.sub) && isOnline(s.agentId)
    fun askRename(s: Session) { if (canRename(s)) renameFor = s }

    /** Cambia el nombre de la sesión. */
    fun rename(s: Session, name: String) = act(s, "rename", name.trim()) { renameFor = null }

    fun archive(s: Session) {
        Manage.archiveBlocked(s.agent, s.live)?.let { actionNote = it; return }
        act(s, "archive", null) {
            archived = s
            tabs.filter { it.session?.key == s.key }.forEach { closeTab(it) }
        }
    }

    fun undoArchive() {
        val s = archived ?: return
        archived = null
        act(s, "unarchive")
    }

    /** La sesión que más consume del servidor mostrado o con alerta, si se sabe. */
    fun resourceCulprit(): Session? {
        val srv = shown?.let { serverOf(it.agentId) } ?: orgServers().firstOrNull { it.stats != null } ?: return null
        val st = srv.stats ?: return null
        val g = app.dorberex.protocol.Resources.byMemory(st).firstOrNull { !it.isShell } ?: return null
        return sessions.firstOrNull { it.agentId == srv.saved.agentId && it.id == g.id }
    }

    fun openReportes(prefill: String? = null) {
        reportePrefill = prefill
        reportesSheet = true
    }

    fun saveReporteDraft(d: ReporteDraft?) {
        reporteDraft = d
        Store.saveReporteDraft(d)
    }

    /** Manda el reporte [texto] y borra el borrador; devuelve su id. */
    suspend fun enviarReporte(texto: String): String = reportes.enviar(texto).also { saveReporteDraft(null) }

    /** El vale de la línea de instalación de un servidor nuevo: local sin organización o sin admin, si no del hub. */
    fun requestInstallToken() {
        val v = orgView
        InstallTokens.local(v)?.let { installToken = it; return }
        if (v == null || InstallTokens.fresh(installToken, v, System.currentTimeMillis())) return
        installToken = InstallToken(v.org, null, null, 0L, InstallTokens.PENDING)
        ui.launch {
            installToken = try {
                val (token, expires) = requestInstallTokenEnroll(v)
                InstallToken(v.org, token, InstallTokens.owner(v), expires, null)
            } catch (e: Exception) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                InstallTokens.failed(v.org, e)
            }
        }
    }

    fun openHelp() { helpSheet = true }

    fun openTeam(tab: String? = null) {
        teamTab = tab
        teamOpen = true
    }

    /** La puesta a punto: la vista y las marcas, con lo que el estado de la app ya cumple. */
    fun setupView(busy: Boolean): Pair<app.dorberex.protocol.SetupView, SetupMarks> {
        val reached = buildSet {
            if (orgServers().isNotEmpty()) add(app.dorberex.protocol.Setup.CONNECT)
            if (myDevices() > 1) add(app.dorberex.protocol.Setup.POCKET)
            if (orgView?.history?.isNotEmpty() == true) add(app.dorberex.protocol.Setup.KEYS)
            if (orgView?.invites?.isNotEmpty() == true) add(app.dorberex.protocol.Setup.TEAM)
        }
        return app.dorberex.protocol.Setup.view(setup, reached, myDevices() > 1, urgentKeys = false,
            busy = busy, open = setupOpen, now = System.currentTimeMillis())
    }

    fun updateSetup(f: (SetupMarks) -> SetupMarks) {
        setup = f(setup)
    }

    private fun setupKey(org: String?) = org ?: "personal"

    // ── Pestañas ─────────────────────────────────────────────────────────────────────────────

    fun tabFor(key: String): Tab? = tabs.firstOrNull { it.key == key } ?: preview?.takeIf { it.key == key }

    private fun sessionTab(s: Session): Tab =
        Tab("s:${s.id}", s.agentId, s.server, s.title, s, null).also { it.mode = prefs.sessionMode ?: it.mode }

    /** Muestra [tab] como pestaña fija (la agrega si no estaba). */
    fun focus(tab: Tab) {
        if (preview === tab) preview = null
        if (tab !in tabs) tabs.add(tab)
        active = tab
        show(tab)
    }

    private fun show(t: Tab?, remember: Boolean = true) {
        shown = t
        if (t != null) {
            stripShownAt = System.currentTimeMillis()
            t.session?.let { s -> if (statusOf(s) == Status.Done) markShown(s) }
            if (t.mode == "terminal" && t.term == null && (t.session != null || t.shellName != null)) startTerminal(t)
            if (t.mode == "messages" && t.session != null) loadMessages(t)
        }
        if (remember && history.getOrNull(historyAt) != t?.key) {
            while (history.size > historyAt + 1) history.removeAt(history.size - 1)
            history.add(t?.key); historyAt = history.size - 1
        }
    }

    @JvmName("putPreview") fun setPreview(t: Tab?) {
        preview = t
        if (t != null) show(t) else if (shown != null && shown !in tabs) show(active)
    }

    fun showNow() {
        preview = null
        show(null)
    }

    /** Elige una sesión: la muestra en vista previa, o en su pestaña si ya tiene una. */
    fun select(s: Session) = peek(tabFor("s:${s.id}") ?: sessionTab(s))

    fun selectShell(sh: Shell) = peek(tabFor(shellKey(sh)) ?: shellTab(sh))

    private fun peek(t: Tab) = if (t in tabs) focus(t) else setPreview(t)

    private fun shellKey(sh: Shell) = "sh:${sh.agentId}:${sh.name}"
    private fun shellTab(sh: Shell) = Tab(shellKey(sh), sh.agentId, sh.server, shellTitle(sh.cwd, sh.name), null, sh.name)

    fun openSession(s: Session, mode: String? = null) {
        val t = tabFor("s:${s.id}") ?: sessionTab(s)
        if (mode != null) t.mode = mode
        focus(t)
    }

    fun openInBackground(s: Session) {
        if (tabFor("s:${s.id}")?.let { it in tabs } == true) return
        tabs.add(sessionTab(s))
    }

    fun openShell(sh: Shell) = focus(tabFor(shellKey(sh)) ?: shellTab(sh))

    /** La vista previa pasa a pestaña fija; devuelve la pestaña mostrada. */
    fun keepOpen(): Tab? {
        val t = shown ?: return null
        if (t !in tabs) focus(t)
        return t
    }

    fun closeTab(tab: Tab) {
        tab.start?.job?.cancel()
        tab.linkJob?.cancel()
        endTerm(tab, null)
        if (preview === tab) preview = null
        val i = tabs.indexOf(tab)
        tabs.remove(tab)
        if (active === tab) active = tabs.getOrNull(i.coerceAtMost(tabs.size - 1))
        if (shown === tab) show(active, remember = false)
    }

    fun closeShown() {
        val t = shown ?: return
        if (t === preview) setPreview(null) else closeTab(t)
    }

    fun cycleTab(dir: Int) {
        if (tabs.isEmpty()) return
        val i = tabs.indexOf(shown)
        focus(tabs[((if (i < 0) 0 else i + dir) % tabs.size + tabs.size) % tabs.size])
    }

    /** ⌘2…⌘9: la pestaña N−1 (⌘1 es Ahora). */
    fun tabByNumber(n: Int) { tabs.getOrNull(n - 2)?.let { focus(it) } }

    /** Una pestaña que cambia de `key` (una shell nueva que trae su nombre) sigue en el historial. */
    fun rekeyHistory(old: String, new: String) = history.replaceAll { if (it == old) new else it }

    fun back() = goHistory(-1)
    fun forward() = goHistory(1)

    private fun goHistory(d: Int) {
        var i = historyAt + d
        // Las pestañas cerradas se saltean.
        while (i in history.indices && history[i] != null && tabFor(history[i]!!) == null) i += d
        if (i !in history.indices) return
        historyAt = i
        val t = history[i]?.let { tabFor(it) }
        if (t == null) { preview = null; show(null, remember = false) }
        else { if (t in tabs) active = t; show(t, remember = false) }
    }

    /** El siguiente (o anterior) pedido que te necesita: en Ahora elige la tarjeta, si no lo abre. */
    fun jumpNext(back: Boolean = false) {
        val cur = if (shown == null) nowSel else shown?.session?.key
        val n = nextPending(sessions, cur, prefs.seen, tombstones, orgView?.sub, { inOrg(it.agentId) }, ::isOnline, back)
            ?: run { setHint("Nada más te necesita"); return }
        if (shown == null) { nowSel = n.key; nowSelAt = System.currentTimeMillis() } else select(n)
    }

    fun showTerminal(tab: Tab) {
        tab.mode = "terminal"
        if (tab.term == null) startTerminal(tab)
    }

    fun showMessages(tab: Tab) {
        tab.mode = "messages"
        loadMessages(tab)
    }

    /** Trae los mensajes de la sesión de [tab] (`session.messages`). */
    private fun loadMessages(tab: Tab) {
        val s = tab.session ?: return
        val srv = serverOf(s.agentId) ?: return
        val rpc = rpcFor(srv) ?: run { tab.messagesNote = "${srv.saved.name} está sin conexión"; return }
        ui.launch {
            try {
                val list = parseMessages(rpc("session.messages", buildJsonObject { put("id", s.id) }))
                tab.messages.clear(); tab.messages.addAll(list)
                tab.messagesNote = if (list.isEmpty()) "Todavía no hay mensajes." else null
                list.lastOrNull { it.role == "assistant" }?.let { agentLines = agentLines + (s.key to it.text) }
            } catch (e: Exception) {
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                tab.messagesNote = "no se pudieron traer los mensajes: ${humanTimeout(e)}"
            }
        }
    }

    // ── Terminales ───────────────────────────────────────────────────────────────────────────

    fun startTerminal(tab: Tab) {
        if (tab.term != null || !termOpening.add(tab)) return
        ui.launch { try { openTerminal(this@AppState, tab) } finally { termOpening.remove(tab) } }
    }

    private val termOpening = HashSet<Tab>()

    fun newShell(s: ServerState) {
        val t = Tab("new:${s.saved.agentId}:${++newShells}", s.saved.agentId, s.saved.name, "Nueva shell", null, null)
        focus(t)
        startTerminal(t)
    }

    /** Para la puesta a punto: una shell en el primer servidor en línea. */
    fun openSomeTerminal() {
        shellServers().firstOrNull()?.let { newShell(it) } ?: run { pairOpen = true }
    }

    /** El método y los parámetros con que se abre la terminal de [tab]. */
    fun openParams(tab: Tab): Pair<String, Map<String, JsonElement>> = "term.open" to buildMap {
        tab.session?.let { put("session", JsonPrimitive(it.id)) }
        tab.shellName?.let { put("shell", JsonPrimitive(it)) }
        tab.start?.let { put("ref", JsonPrimitive(it.ref)) }
    }

    fun lost(tab: Tab, s: ServerState) {
        ui.launch { reattachTerminal(tab, s) }
    }

    fun scrollBlocked(tab: Tab) = noteScroll(tab)

    /** Termina la terminal de [tab] y deja [reason] como nota. */
    fun endTerm(tab: Tab, reason: String?) {
        tab.term?.let { t ->
            tab.term = null
            serverOf(tab.agentId)?.terms?.remove(t.tty.tag)
            runCatching { t.widget.ttyConnector?.close() }
        }
        if (reason != null) tab.note = reason
    }

    /** Se cortó la conexión: la terminal queda reconectando. */
    fun cutTerm(tab: Tab) {
        tab.link = "◌ Reconectando…"
        tab.linkJob?.cancel()
        tab.linkJob = ui.launch { cutTermReconnecting(tab) }
    }

    /** Vuelve a enganchar la terminal de [tab] en el canal nuevo [ch] de [s]. */
    fun reattach(tab: Tab, s: ServerState, ch: Channel) {
        if (tab.reattaching || s.channel !== ch) return
        tab.reattaching = true
        endTerm(tab, null)
        ui.launch {
            try { openTerminal(this@AppState, tab) } finally { tab.reattaching = false }
            if (tab.term != null) { tab.link = null; tab.linkJob?.cancel() }
        }
    }

    // ── Archivos ─────────────────────────────────────────────────────────────────────────────

    fun openFiles(agentId: String, path: String?) {
        val s = serverOf(agentId) ?: return
        if (!FilesAccess.canServer(orgView)) { setLog("Archivos del servidor: solo para admins de la organización"); return }
        files = FilesState(s)
        listDir(path ?: "~")
    }

    fun openTabFiles(tab: Tab) {
        val s = serverOf(tab.agentId) ?: return
        val se = tab.session ?: return openFiles(tab.agentId, shells.firstOrNull { it.agentId == tab.agentId && it.name == tab.shellName }?.cwd)
        val scope = FilesAccess.session(orgView, se.share, se.cwd)
            ?: run { setLog("Archivos: no tenés acceso a la carpeta de esta sesión"); return }
        files = FilesState(s, scope).also { if (scope.scoped) it.root = se.cwd }
        listDir(se.cwd ?: "~")
    }

    /** Cierra la ventana Archivos y corta la transferencia en curso. */
    fun closeFiles() {
        files?.job?.cancel()
        files = null
    }

    /** Lista [path] en la ventana Archivos; [note] queda como aviso (el de una subida recién hecha). */
    fun listDir(path: String, note: String? = null) {
        val f = files ?: return
        val ch = f.server.channel ?: run { f.note = "${f.server.saved.name} está sin conexión"; return }
        ui.launch {
            try {
                val d = FileTransfer.list(ch, path)
                if (files !== f) return@launch
                f.dir = d; f.path = d.path; f.note = note
            } catch (e: RpcException) {
                f.note = FilesAccess.errorText(e, "no se pudo abrir $path")
            }
        }
    }

    /** Sube [picked] a la carpeta abierta; los que ya existen esperan a que se pregunte, uno por uno, si pisarlos. */
    fun upload(picked: List<File>, overwrite: Boolean = false) {
        val f = files ?: return
        val dir = f.dir ?: return
        val ch = f.server.channel ?: run { f.note = "${f.server.saved.name} está sin conexión"; return }
        if (!f.scope.write) { f.note = "Solo podés mirar esta carpeta"; return }
        if (!overwrite) f.conflicts = picked.filter { file -> dir.entries.any { it.name == file.name } } else f.conflict = null
        val list = picked - f.conflicts.toSet()
        if (list.isEmpty()) return
        f.job = ui.launch {
            try {
                for (file in list) {
                    FileTransfer.upload(ch, file, dir.path.trimEnd('/') + "/" + file.name, overwrite) { done, total ->
                        f.progress = file.name to if (total > 0) done.toFloat() / total else 1f
                    }
                }
                f.dropped = emptyList()
                f.note = "✓ " + plural(list.size, "archivo subido", "archivos subidos")
            } catch (e: RpcException) {
                f.note = FilesAccess.errorText(e, "no se pudo subir")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                f.note = "no se pudo subir: ${e.message}"
            } finally {
                f.progress = null
            }
            listDir(dir.path, f.note)
        }
    }

    fun download(e: RemoteEntry, to: File) {
        val dir = files?.dir ?: return
        download(dir.path.trimEnd('/') + "/" + e.name, to, false)
    }

    /** Baja [path] a [to]; con [open], lo abre al terminar. */
    fun download(path: String, to: File, open: Boolean) {
        val f = files ?: return
        val ch = f.server.channel ?: run { f.note = "${f.server.saved.name} está sin conexión"; return }
        f.job = ui.launch {
            try {
                FileTransfer.download(ch, path, to) { done, total ->
                    f.progress = to.name to if (total > 0) done.toFloat() / total else 1f
                }
                f.note = "✓ bajado en ${to.path}"
                if (open) runCatching { Desktop.getDesktop().open(to) }
            } catch (e: RpcException) {
                f.note = FilesAccess.errorText(e, "no se pudo bajar")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                f.note = "no se pudo bajar: ${e.message}"
            } finally {
                f.progress = null
            }
        }
    }

    /** Archivos soltados en la ventana: a la carpeta abierta, o a la de la pestaña mostrada. */
    fun dropFiles(list: List<File>) {
        if (files?.dir != null) { files?.dropped = list; return }
        val t = shown ?: run { setLog("Abrí una sesión o una shell para subir ahí lo que soltás"); return }
        openTabFiles(t)
        files?.dropped = list
    }

    // ── Abrir agentes ────────────────────────────────────────────────────────────────────────

    fun openStart() {
        val here = shown?.agentId?.takeIf { id -> startServers().any { it.saved.agentId == id } }
        startForm = StartForm(here ?: startServers().firstOrNull()?.saved?.agentId, null)
    }

    fun startAgent(f: StartForm) {
        ui.launch { startAgentRun(f) }
    }

    fun browseStart(f: StartForm, path: String) {
        ui.launch { browseStartWork(f, path) }
    }

    fun loadAgents(s: ServerState) {
        ui.launch { loadAgents(s, fresh = false) }
    }

    /** Las carpetas de las sesiones de [s], de la más reciente a la más vieja. */
    fun recentFolders(s: ServerState): List<String> = sessions
        .filter { it.agentId == s.saved.agentId && !it.cwd.isNullOrBlank() }
        .sortedByDescending { it.lastMs }.mapNotNull { it.cwd }.distinct().take(6)

    // ── Recursos ─────────────────────────────────────────────────────────────────────────────

    /** Empieza a recibir `stats` de [s] mientras alguna vista lo mire. */
    fun startStatsWatch(s: ServerState) {
        if (s.statsWatchers++ == 0) statsWatch(s, true)
    }

    fun stopStatsWatch(s: ServerState) {
        if (s.statsWatchers > 0 && --s.statsWatchers == 0) statsWatch(s, false)
    }

    fun watchStats(s: ServerState, on: Boolean) = if (on) startStatsWatch(s) else stopStatsWatch(s)

    private fun statsWatch(s: ServerState, on: Boolean) {
        val rpc = rpcFor(s) ?: return
        ui.launch {
            try {
                rpc("stats.watch", buildJsonObject { put("on", on) })
                s.statsMissing = false
            } catch (e: RpcException) {
                if (Manage.isUnknownMethod(e)) s.statsMissing = true
            }
        }
    }

    /** El grupo de procesos de la sesión [s] en las estadísticas de su servidor. */
    fun statsOf(s: Session): ResGroup? =
        serverOf(s.agentId)?.stats?.let { app.dorberex.protocol.Resources.byMemory(it) }?.firstOrNull { !it.isShell && it.id == s.id }

    /** Terminar un proceso: propio, o de quien sea con rol de admin. */
    fun canKill(g: ResGroup): Boolean = g.isShell || orgView == null || orgView?.admin == true ||
        sessions.any { it.id == g.id && it.canAct(orgView?.sub) }

    fun askKill(agentId: String, g: ResGroup, p: ProcInfo) {
        val s = serverOf(agentId) ?: return
        killNote = null
        killAsk = KillTarget(agentId, s.saved.name, g, p) to "TERM"
    }

    /** Manda la señal [sig] al proceso de [t]; si sigue vivo, ofrece forzar. */
    fun signal(t: KillTarget, sig: String) {
        val s = serverOf(t.agentId) ?: return
        val rpc = rpcFor(s) ?: run { killNote = "${s.saved.name} está sin conexión"; return }
        ui.launch {
            try {
                val r = rpc("proc.signal", buildJsonObject { put("pid", t.proc.pid); put("signal", sig) }) as? JsonObject
                if (r?.get("alive")?.let { (it as? JsonPrimitive)?.content } == "true" && sig != "KILL") {
                    killNote = app.dorberex.protocol.Resources.forceText(t.proc)
                    killAsk = t to "KILL"
                } else {
                    killAsk = null
                    setLog("terminado · ${t.proc.label}")
                }
            } catch (e: RpcException) {
                if (!askAccess(s, e, "terminar ${t.proc.label}") { signal(t, sig) }) killNote = Manage.errorText(e)
                else killNote = "Desbloqueá ${s.saved.name} para terminarlo"
            }
        }
    }

    // ── Avisos de repartos ───────────────────────────────────────────────────────────────────

    /** Los repartos de todos los servidores: uno por id, con los destinos de cada servidor que lo tiene. */
    fun lotes(): List<EncargoLote> =
        servers.flatMap { it.encargos.lotes }.groupBy { it.id }.map { (_, l) -> l.first().copy(destinos = l.flatMap { it.destinos }.distinctBy { it.e.ref }) }

    /** Avisa una vez por reparto cuando todos sus destinos terminaron. */
    fun revisarLotes() {
        for (l in lotes()) {
            val a = l.aviso() ?: continue
            if (!loteAvisados.add(l.id)) continue
            avisoLote = a
            Notifier.lote(l.titulo, a.first)
        }
    }

    fun abrirAviso(r: AvisoRuta) {
        avisoLote = null
        openLote(r.lote)
    }

    fun openLote(id: String) { loteOpen = id }

    // ── Encargos ─────────────────────────────────────────────────────────────────────────────

    /** Las preferencias de encargo de la organización (se mandan con cada permiso). */
    var encargoPrefs by mutableStateOf<EncargoPrefs?>(null)

    /** Pregunta por la organización a un servidor en línea de ella (o a cualquiera). */
    internal suspend fun orgCall(method: String, params: JsonObject): JsonElement {
        val s = orgServers().firstOrNull { it.online } ?: servers.firstOrNull { it.online }
        val ch = s?.channel ?: throw OrgException("sin conexión con el hub")
        return rpcCall(ch, method, params)
    }

    val orgs = OrgClient(::orgCall)
    val reportes = ReportesClient(::orgCall)
    fun prefsClient() = EncargoPrefsClient(::orgCall)

    /** Guarda las preferencias de encargo de la organización. */
    suspend fun saveEncargoPrefs(text: String) { encargoPrefs = saveEncargoPrefsCall(text) }

    suspend fun comentarReporte(id: String, text: String): Boolean =
        runCatching { reportes.comentar(id, text) }.getOrDefault(false)

    /** La sesión como la leen las reglas de encargos. */
    fun quickJson(s: Session): JsonObject = EncargoQuick.sessionJson(
        agentId = s.agentId, id = s.id, agent = s.agent, cwd = s.cwd, git = s.git, live = s.live, active = s.active,
        orphan = s.orphan, access = s.share?.access, control = s.control, last = s.last, branch = s.branch,
    )

    /** A quién se le puede encargar algo desde [s]: la mejor, las listas y las demás. */
    fun quickChoice(s: Session): QuickChoice {
        val me = orgView?.sub
        val origin = quickJson(s)
        val cands = orgSessions().filter { it.key != s.key && encargosSupport[it.agentId] == true && isOnline(it.agentId) }
            .map { t ->
                val block = when {
                    !t.canAct(me) -> "no la podés usar"
                    t.orphan -> "quedó huérfana"
                    t.control == "outside" -> "está abierta fuera de tmux"
                    else -> null
                }
                QuickCand(t, block == null && t.live == "waiting", t.live != null, block, Encargo.relation(origin, quickJson(t)))
            }
            .sortedWith(compareBy<QuickCand> { Encargo.projectRank(it.relacion) }.thenByDescending { it.session.lastMs })
        val listos = cands.filter { it.listo }
        return QuickChoice(listos.firstOrNull(), listos, cands.filter { !it.listo })
    }

    /** Si el servidor de [s] deja mandar encargos: ya, al activarlo al enviar, o apagado. */
    fun quickGate(s: Session): QuickGate {
        val srv = serverOf(s.agentId) ?: return QuickGate.Off
        return when {
            srv.encargos.receive -> QuickGate.Ok
            EncargoApp.canConfigure(orgView, s.agentId) -> QuickGate.Recibir
            else -> QuickGate.Off
        }
    }

    /** Se ofrece el encargo rápido: el servidor los admite, la sesión es tuya y hay a quién. */
    fun quickOffered(s: Session, c: QuickChoice? = null): Boolean =
        encargosSupport[s.agentId] == true && s.canAct(orgView?.sub) &&
            (c ?: quickChoice(s)).let { it.listos.isNotEmpty() || it.resto.isNotEmpty() }

    fun askQuick(s: Session, dest: String? = null, grantHash: String? = null) {
        quickReuse = grantHash
        quickNote = null
        quickFor = s to dest
    }

    /** El servidor de [origin] pide aprobación para firmar: se vence la elevación. */
    fun quickLocked(origin: Session): Boolean =
        serverOf(origin.agentId)?.let { it.elevatedUntil < System.currentTimeMillis() } ?: false

    /** El formulario con las preferencias de encargo de la organización. */
    fun withExtras(f: EncargoForm, agentIds: List<String>): EncargoForm =
        if (!prefsGo(agentIds)) f else f.copy(prefs = encargoPrefs?.text.orEmpty())

    /** Si van preferencias con los encargos de esos servidores. */
    fun prefsGo(agentIds: List<String>): Boolean =
        encargoPrefs?.text?.isNotBlank() == true && agentIds.all { encargosSupport[it] == true }

    /** Un encargo rápido nuevo: firma el permiso hacia [target] y le pasa el pedido al origen. */
    fun quickSend(
        s: Session, target: Session, pedido: String, limits: EncargoForm, delimiter: String, recibir: Boolean,
        shown: String?, done: (Boolean) -> Unit,
    ) = quickRun(s, done) {
        val srv = serverOf(s.agentId) ?: throw EncargoException("No está el servidor de la sesión.")
        val rpc = rpcFor(srv) ?: throw EncargoException("No hay conexión con ${srv.saved.name}.")
        val dsrv = serverOf(target.agentId) ?: throw EncargoException("No está el servidor del destino.")
        val drpc = rpcFor(dsrv) ?: throw EncargoException("No hay conexión con ${dsrv.saved.name}.")
        quickUnsent = quickUnsent + (s.key to QuickUnsent(target, pedido, limits, delimiter, recibir, shown))
        if (quickLockedStep(s)) quickUnlockStep(srv)
        if (!quickOriginFreeStep(srv, s)) throw EncargoException(EncargoQuick.originBusy(s.agent))
        if (!quickWaitingStep(dsrv, target)) throw EncargoException("${Encargo.agentShort(target.agent)} ya no está libre.")
        if (recibir) quickSendSensitiveStep(this, dsrv, drpc)
        val form = withExtras(limits, listOf(s.agentId)).copy(destinos = listOf(EncargoDestino(target.agentId, target.id)))
        val r = EncargoConfirm(seBridge, seKeys, deviceId).repartir(
            rpcs = mapOf(s.agentId to rpc, target.agentId to drpc), from = s.agentId, fromPerson = EncargoApp.person(orgView, s.share),
            incidentId = s.id, form = form, at = System.currentTimeMillis(),
            resumen = "encargar a ${Encargo.agentShort(target.agent)}",
            destEtiquetas = mapOf(s.agentId to srv.saved.agentNoisePublic, target.agentId to dsrv.saved.agentNoisePublic), body = pedido, title = target.title,
            payloadType = "quick", nueva = null, nuevaSessionId = EncargoApp.newSessionId(), desdeCeroVerif = { _, _ -> null },
        )
        fetchEncargos(dsrv)
        val hash = r.refs[target.agentId].orEmpty().firstNotNullOfOrNull { dsrv.encargos.items[it]?.grant }
            ?: throw EncargoException("El servidor no devolvió el permiso.")
        quickFollows = quickFollows + (s.key to QuickFollow(hash, target.agentId, target.id, target.agent))
        shown?.let { quickKickStep(srv, rpc, s, it) }
        quickUnsent = quickUnsent - s.key
    }

    /** Otro pedido con el mismo permiso [hash]. */
    fun quickAgain(s: Session, target: Session, hash: String, pedido: String, delimiter: String, done: (Boolean) -> Unit) =
        quickRun(s, done) {
            val srv = serverOf(s.agentId) ?: throw EncargoException("No está el servidor de la sesión.")
            val rpc = rpcFor(srv) ?: throw EncargoException("No hay conexión con ${srv.saved.name}.")
            val dsrv = serverOf(target.agentId) ?: throw EncargoException("No está el servidor del destino.")
            val g = rpcFor(dsrv)?.let { quickGrantStep(dsrv, it, s, hash) } ?: dsrv.encargos.grants[hash]
                ?: throw EncargoException("El permiso ya no está.")
            if (!quickOriginFreeStep(srv, s)) throw EncargoException(EncargoQuick.originBusy(s.agent))
            val (text, err) = EncargoQuick.kickoff(target.id, target.agent, target.title, pedido,
                EncargoApp.hhmm(g.exp, tzOffset(g.exp)), g.max - g.used, delimiter, s.agent)
            quickKickStep(srv, rpc, s, text ?: throw EncargoException(err ?: "No se pudo armar el pedido."))
            quickFollows = quickFollows + (s.key to QuickFollow(hash, target.agentId, target.id, target.agent))
        }

    /** Vuelve a mandar el encargo que no salió. */
    fun quickResend(s: Session, done: (Boolean) -> Unit) {
        val u = quickUnsent[s.key] ?: return done(false)
        upto = s.key
        quickSend(s, u.target, u.pedido, u.limits, u.delimiter, u.recibir, u.shown, done)
    }

    /** El agente que se abriría al lado de [s] para recibir el encargo. */
    fun quickOpenAgent(s: Session): AgentStatus? =
        serverOf(s.agentId)?.agents?.filter { it.ready }?.let { l -> l.firstOrNull { it.id == s.agent } ?: l.firstOrNull() }

    fun quickCanOpen(s: Session): Boolean = serverOf(s.agentId)?.let { it.online && canLaunch(it) } == true

    /** Abre [agent] en la carpeta de [s] y, cuando aparece, la deja elegida en el encargo. */
    fun quickOpen(s: Session, agent: AgentStatus) {
        val srv = serverOf(s.agentId) ?: return
        val rpc = rpcFor(srv) ?: return
        quickOpening = s.key
        quickNote = EncargoQuick.opening(agent.id)
        ui.launch {
            try {
                val started = AgentStart.parseStarted(quickOpenAgentStartRequest(rpc, agent, s))
                when (val o = quickOpenAgentStart(rpc, this@AppState, srv, started)) {
                    is AgentStart.Outcome.Found -> { quickOpened = quickOpened + (s.key to o.sessionId); quickNote = null }
                    else -> quickNote = "${agent.name} no llegó a abrirse."
                }
            } catch (e: RpcException) {
                quickNote = Manage.errorText(e)
            } finally {
                quickOpening = null
            }
        }
    }

    /** Prende o apaga la recepción de encargos en [s]. */
    fun setReceive(s: ServerState, on: Boolean) {
        val rpc = rpcFor(s) ?: return
        ui.launch {
            try {
                rpc("encargos.config", buildJsonObject { put("receive", on) })
                s.encargos = s.encargos.copy(receive = on)
            } catch (e: RpcException) {
                if (!askAccess(s, e, "cambiar los encargos de ${s.saved.name}") { setReceive(s, on) })
                    actionNote = Manage.errorText(e)
            }
        }
    }

    // ── Mapa ─────────────────────────────────────────────────────────────────────────────────

    /** El mapa de encargos de la organización, armado con lo que dicen sus servidores. */
    fun mapa(): Mapa {
        val srvs = orgServers()
        val ss = orgSessions()
        val now = System.currentTimeMillis()
        val books = srvs.map { it.encargos }
        val items = books.flatMap { it.items.values }.distinctBy { it.ref }
        return EncargoMapa.armar(
            servidores = srvs.map { s ->
                MapaServidor(s.saved.agentId, s.saved.name, offline = !s.online,
                    cuentas = s.quotas.map { Quotas.cuenta(it, now) })
            },
            sesiones = ss.map { s ->
                val st = statusOf(s)
                MapaSesion(s.agentId, s.id, s.name ?: s.title, s.agent, s.title,
                    st.word()?.let { MapaLinea(it, if (st.urgent) "permiso" else "fin") }
                        ?: if (st == Status.Working) MapaLinea("Trabajando", "trabajando") else null,
                    necesita = st.urgent, motivo = if (s.canAct(orgView?.sub)) null else s.waitsFor(::personName),
                    desde = s.sinceMs.takeIf { it > 0 }, costo = s.cost, subagentes = s.hijos.map { it.type })
            },
            encargos = items.filter { it.lote == null && it.from != null }.map { MapaEncargo(it.from!!.key, it.to.key, it.state) },
            lotes = books.flatMap { it.lotes }.map { l ->
                val first = l.destinos.first().e
                MapaLote(l.id, l.titulo, first.from?.key ?: first.to.key,
                    l.destinos.map { MapaEncargo(it.e.from?.key ?: "", it.e.to.key, it.e.state) },
                    enviado = first.at, enCurso = l.destinos.any { !it.e.over })
            },
            permisos = books.flatMap { it.grants.values }.distinctBy { it.hash }.filter { it.from != null }.map { g ->
                MapaPermiso(g.hash, g.from!!.key, g.targets.size, g.used, g.max, g.exp,
                    if (g.revoked) "revoked" else if (g.exp <= now) "expired" else "active")
            },
            todas = mapaTodas, subs = mapaSubs, abiertas = mapaAbiertas, now = now,
        )
    }

    suspend fun recargarMapa() {
        for (s in orgServers()) if (s.online) fetchEncargos(s)
    }

    /** Si lo elegido ya no está en el mapa, vuelve a la caja inicial. */
    fun mapaPodar(m: Mapa) {
        val sel = mapaSel
        if (sel == null || m.nodos.none { it.key == sel } && m.columnas.none { it.key == sel } && m.marcos.none { it.key == sel })
            mapaSel = m.inicial
        if (mapaParar != null && m.marcos.none { it.key == mapaParar } && m.nodos.none { it.key == mapaParar }) mapaParar = null
    }

    fun mapaAlternar(agentId: String) {
        mapaAbiertas = if (agentId in mapaAbiertas) mapaAbiertas - agentId else mapaAbiertas + agentId
    }

    fun alternarMas(n: MapaNodo) = mapaAlternar(n.agentId)

    /** Elige la caja [key] si está en el mapa; si no, la abre con [openIniciar]. */
    fun mapaElegirBloque(key: String, openIniciar: (String) -> Unit) {
        if (mapa().nodos.any { it.key == key }) { mapaSel = key; mapaParar = null; mapaNote = null } else openIniciar(key)
    }

    /** Abre la sesión de la clave [key] ("s:agentId|id"), o el formulario para abrir un agente. */
    fun openIniciar(key: String) {
        sessions.firstOrNull { "s:${it.key}" == key }?.let { openSession(it) } ?: openStart()
    }

    fun mapaAccion(m: Mapa, key: String, a: MapaAccion) {
        val s = sessions.firstOrNull { "s:${it.key}" == key }
        when (a.id) {
            "abrir" -> s?.let { openSession(it) }
            "responder" -> s?.let { openSession(it, "messages"); replyFocus++ }
            "parar" -> mapaParar = key
            "pasar" -> a.lote?.let { lote -> encargoCall(m, key, lote, "encargos.pasar", "pasar las respuestas") }
        }
    }

    /** Corta todo: el reparto [lote], o el permiso del marco [key]. */
    fun mapaPararYa(m: Mapa, key: String, lote: String?) {
        mapaParar = null
        if (lote != null) encargoCall(m, key, lote, "encargos.parar", "parar el reparto")
        else m.marcos.firstOrNull { it.key == key }?.let { x -> encargoCall(m, key, null, "encargos.revocar", "cortar el permiso", x.key.removePrefix("p:")) }
    }

    // ── Previews y Front local ───────────────────────────────────────────────────────────────

    fun previewOf(s: Session, port: Int): OpenPreview? =
        openPreviews.firstOrNull { it.agentId == s.agentId && it.sessionId == s.id && it.port == port && !it.front }

    fun canOpenPreview(s: Session, port: Int): Boolean =
        isOnline(s.agentId) && s.ports?.any { it.port == port } == true && s.canAct(orgView?.sub)

    fun openPreview(s: Session, port: Int) =
        openPreview(s, s.ports?.firstOrNull { it.port == port } ?: PreviewPort(port))

    /** Abre el puerto [p] de la sesión por un túnel local y lo lleva al navegador. */
    fun openPreview(s: Session, p: PreviewPort) {
        previewOf(s, p.port)?.takeIf { it.state != "closed" }?.let { if (it.state == "open") browse(it.url); return }
        openPreviews.removeAll { it.agentId == s.agentId && it.sessionId == s.id && it.port == p.port && !it.front }
        tunnel(s, p, front = false)
    }

    fun closePreview(op: OpenPreview) {
        op.fwd?.stop()
        openPreviews.remove(op)
    }

    fun frontSaved(s: Session): FrontSaved? = prefs.fronts[FrontLocal.key(s.agentId, s.id)]

    fun frontTunnel(s: Session): OpenPreview? =
        openPreviews.lastOrNull { it.front && it.agentId == s.agentId && it.sessionId == s.id }

    fun frontPort(s: Session): Int? = FrontLocal.current(s.ports, frontSaved(s)?.port)?.port

    fun frontPortNotes(s: Session): List<String> = listOfNotNull(
        frontTunnel(s)?.let { FrontLocal.portNote(it.port, it.localPort) },
        frontTunnel(s)?.note?.takeIf { it != frontTunnel(s)?.let { t -> FrontLocal.portNote(t.port, t.localPort) } },
    )

    /** El Front local de la sesión: abrirlo (guardando el puerto) o cerrarlo. */
    fun frontToggle(s: Session) = if (frontSaved(s) != null) closeFront(s) else connectFront(s)
    fun toggleFront(s: Session) = frontToggle(s)

    fun connectFront(s: Session) {
        val port = FrontLocal.current(s.ports, frontSaved(s)?.port) ?: return
        saveFront(s) { (it ?: FrontSaved()).copy(port = port.port) }
        frontTunnel(s)?.let { closePreview(it) }
        tunnel(s, port, front = true)
    }

    fun closeFront(s: Session) {
        val k = FrontLocal.key(s.agentId, s.id)
        frontJobs.remove(k)?.cancel()
        openPreviews.filter { it.front && it.agentId == s.agentId && it.sessionId == s.id }.forEach { closePreview(it) }
        updatePrefs { it.copy(fronts = it.fronts - k) }
    }

    fun selectFront(s: Session, port: Int) {
        saveFront(s) { (it ?: FrontSaved()).copy(port = port) }
        connectFront(s)
    }

    fun setFrontPhone(s: Session, phone: Boolean) = saveFront(s) { (it ?: FrontSaved()).copy(phone = phone) }

    val frontHost: FrontHostKind get() = FrontHostKind.resolve(System.getenv("DORBEREX_FRONT_HOST"), prefs.frontHost)
    val frontHostNow: FrontHostKind get() = FrontHostKind.effective(frontHost, windowFills)
    fun setFrontHost(k: FrontHostKind) = updatePrefs { it.copy(frontHost = k.pref) }

    // ── Estado de fondo ──────────────────────────────────────────────────────────────────────

    /** Después de dormir la máquina, cada canal se prueba con `info`. */
    private suspend fun watchWake() {
        var last = System.currentTimeMillis()
        while (true) {
            delay(WAKE_TICK_MS)
            val now = System.currentTimeMillis()
            if (now - last > WAKE_TICK_MS * 3) {
                for (s in servers) s.channel?.let { ch -> ioScope.launch { WakeCheck(s, ch, this@AppState).execute(this) } }
            }
            last = now
        }
    }

    internal companion object {
        /** El código de error del servidor cuando la acción necesita tu aprobación. */
        const val LOCKED = "locked"
        const val UPDATE_EVERY_MS = 6 * 60 * 60_000L
        const val IDLE_MS = 30 * 60_000L
        const val WAKE_TICK_MS = 10_000L
        val ACTION_WHAT = mapOf(
            "permit" to "permitir", "reject" to "rechazar", "send" to "responder", "interrupt" to "interrumpir",
            "archive" to "archivar", "unarchive" to "desarchivar", "rename" to "renombrar", "accept" to "aceptar",
        )
    }
}

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.content?.toLongOrNull()
