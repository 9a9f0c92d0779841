/*
 * STAND-IN (stubs/): the local work behind the stand-in server's methods (see StandIn.kt):
 * sessions of stand-in agents and shells as real processes in ptys (pty4j), folders of this
 * machine, what each session was told and printed (`session.messages`), and the `changed` event
 * when what sessions.list/shells.list answer changes (ports and pins come from Previews.kt and
 * Encargos.kt). A session asks (live "permission") while what its agent printed since it was last
 * typed to ends in a permission box or a question ([asked]); `action` types the answer (Encargos.kt).
 */
package app.dorberex.stub

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.b64u
import app.dorberex.protocol.permissionBlock
import app.dorberex.protocol.unboxed
import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
private fun now() = System.currentTimeMillis()
private fun home() = System.getProperty("user.home")

/** A local path from the desktop: "~" and "" are the home. */
fun localPath(p: String?): File =
    File(if (p.isNullOrBlank() || p == "~") home() else if (p.startsWith("~/")) home() + p.substring(1) else p).canonicalFile

/** A process in a pty, with the last 64 KB of its output for whoever attaches later. */
class Proc(val command: List<String>, val cwd: File, cols: Int, rows: Int, val onExit: (Proc) -> Unit) {
    val pty: PtyProcess = PtyProcessBuilder(command.toTypedArray()).setDirectory(cwd.path)
        .setEnvironment(System.getenv() + ("TERM" to "xterm-256color"))
        .setInitialColumns(cols).setInitialRows(rows).start()
    val started = now()
    @Volatile var lastOut = started
    @Volatile var burst = started
    @Volatile var exit: String? = null
    private var tail = ByteArray(0)
    /** What it printed since it was last typed to (the last 16 KB): what it may be asking. */
    private var fresh = ByteArray(0)
    /** stream id → where its output goes. */
    private val streams = HashMap<String, (String, JsonObject) -> Unit>()
    /** Who else reads the live output (an encargo waiting for its answer). */
    val taps = CopyOnWriteArrayList<(ByteArray) -> Unit>()
    /** What was typed in (user) and what it printed after (assistant), in turns: `session.messages`. */
    val turns = mutableListOf<Triple<String, StringBuilder, Long>>()

    init {
        thread(isDaemon = true, name = "pty ${pty.pid()}") {
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = runCatching { pty.inputStream.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                val chunk = buf.copyOf(n)
                synchronized(this) {
                    if (now() - lastOut > 3_000) burst = now()
                    lastOut = now()
                    tail = (tail + chunk).let { if (it.size > 65_536) it.copyOfRange(it.size - 65_536, it.size) else it }
                    fresh = (fresh + chunk).let { if (it.size > 16_384) it.copyOfRange(it.size - 16_384, it.size) else it }
                    streams.forEach { (id, to) -> to("term.data", data(id, chunk)) }
                    turns.lastOrNull()?.takeIf { it.first == "assistant" && it.second.length < 65_536 }?.second?.append(chunk.decodeToString())
                        ?: turns.add(Triple("assistant", StringBuilder(chunk.decodeToString()), now()))
                }
                taps.forEach { it(chunk) }
            }
            exit = "terminó (código ${pty.waitFor()})"
            synchronized(this) {
                streams.forEach { (id, to) -> to("term.exit", buildJsonObject { put("stream", id); put("reason", exit) }) }
                streams.clear()
            }
            onExit(this)
        }
    }

    private fun data(id: String, bytes: ByteArray) =
        buildJsonObject { put("stream", id); put("data", Base64.getEncoder().encodeToString(bytes)) }

    val alive get() = exit == null
    val attached get() = synchronized(this) { streams.isNotEmpty() }

    /** Replays what the screen last showed, then streams live output. */
    fun attach(id: String, to: (String, JsonObject) -> Unit) = synchronized(this) {
        if (tail.isNotEmpty()) to("term.data", data(id, tail))
        streams[id] = to
    }

    fun detach(id: String) = synchronized(this) { streams.remove(id) }
    fun resize(cols: Int, rows: Int) = pty.setWinSize(WinSize(cols, rows))
    fun input(bytes: ByteArray) {
        synchronized(this) { fresh = ByteArray(0) }
        pty.outputStream.run { write(bytes); flush() }
    }
    fun printed() = synchronized(this) { fresh.decodeToString() }
    /** Types [text] as one turn of the user's (a prompt, a pedido, a sent message). */
    fun say(text: String) {
        synchronized(this) { turns.add(Triple("user", StringBuilder(text.trim()), now())) }
        input(text.encodeToByteArray())
    }
}

/** A stand-in coding agent: an id and name for the app, a local program for the pty. */
class StandInAgent(val id: String, val name: String, val command: List<String>) {
    val ready get() = command.first().let { c ->
        if (c.contains('/')) File(c).canExecute()
        else System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, c).canExecute() }
    }
}

/**
 * What an agent asks: "permission_prompt" with the tool (the first word of its box's title) and
 * the numbers of the box's options, or "question" with its line.
 */
class Asked(val reason: String, val what: String, val options: List<String>)

private val OPTION = Regex("""^\s*[❯>]?\s*(\d)[.)]\s+\S""")

class Session(val id: String, val ref: String, val agent: String, @Volatile var prompt: String?, val proc: Proc) {
    /** Set by the app's rename and archive actions (Encargos.kt). */
    @Volatile var name: String? = null
    @Volatile var archived = false
    /** The access it is shared with ("view" or "use"; null = not shared): `session.share`. */
    @Volatile var share: String? = null
}

/** One server's sessions and shells. */
class Work(private val server: Server) {
    private val program = (System.getenv("DORBEREX_STUB_AGENT") ?: System.getenv("SHELL") ?: "/bin/sh").split(' ')
    val agents = listOf(StandInAgent("claude", "Claude Code", program), StandInAgent("codex", "Codex", program))
    val sessions = ConcurrentHashMap<String, Session>()
    val shells = ConcurrentHashMap<String, Proc>()
    /** session id → the ports its processes listen on (Previews.kt). */
    val ports = ConcurrentHashMap<String, JsonArray>()
    /** Sessions the server pinned (Encargos.kt). */
    val pinned: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var seen: Any? = null

    init {
        // `changed` whenever the lists the app shows would read differently (liveSince too: a new ask
        // right after an answer may read the same otherwise).
        thread(isDaemon = true, name = "changed ${server.name}") {
            while (true) {
                val now = listOf(sessionsJson(), shellsJson()).map { l -> l.map { (it as JsonObject) - "last" - "ports" } }
                if (seen != null && now != seen) server.broadcast("changed")
                seen = now
                Thread.sleep(1_000)
            }
        }
    }

    fun live(p: Proc, ask: Asked? = asked(p)) =
        when { !p.alive -> null; ask != null -> "permission"; now() - p.lastOut < 3_000 -> "working"; else -> "waiting" }

    /**
     * What [p] waits to be answered, from what it printed since it was last typed to: a permission
     * box as the app reads it (with "Do you want to", last on the screen), or a last line that ends
     * in "?", maybe followed by numbered options.
     */
    fun asked(p: Proc): Asked? {
        if (!p.alive) return null
        val lines = p.printed().replace(ANSI, "").replace("\r", "").lines().dropLastWhile { it.isBlank() }
        val box = permissionBlock(lines)?.takeIf { b -> b.any { "Do you want to" in it } && b.last() == lines.last() }
        if (box != null) unboxed(box).let { rows ->
            return Asked("permission_prompt", rows.first().substringBefore(' '), rows.mapNotNull { OPTION.find(it)?.groupValues?.get(1) })
        }
        val opts = lines.takeLastWhile { OPTION.containsMatchIn(it) }
        val q = lines.getOrNull(lines.size - opts.size - 1)?.trim()?.takeIf { it.endsWith("?") } ?: return null
        return Asked("question", q, emptyList())
    }

    fun sessionsJson(): JsonArray = buildJsonArray {
        sessions.values.filter { !it.archived }.sortedByDescending { it.proc.started }.forEach { s ->
            val p = s.proc
            val ask = asked(p)
            val live = live(p, ask)
            add(buildJsonObject {
                put("id", s.id); put("agent", s.agent); put("title", s.prompt ?: p.cwd.name); put("name", s.name)
                put("cwd", p.cwd.path); put("project", p.cwd.name); put("branch", gitBranch(p.cwd))
                put("last", iso(p.lastOut)); put("live", live)
                put("liveSince", if (live == null) null else iso(if (live == "working") p.burst else p.lastOut))
                put("liveReason", ask?.reason ?: if (live == "waiting") "idle" else null)
                put("prompt", if (ask?.reason == "question") ask.what else ask?.let { a ->
                    "${agents.find { it.id == s.agent }?.name} needs your permission to use ${a.what}"
                })
                put("firstPrompt", s.prompt); put("active", p.alive)
                put("ports", ports[s.id] ?: JsonArray(emptyList())); put("pinned", s.id in pinned)
                s.share?.let { a -> put("share", buildJsonObject { put("access", a) }) }
            })
        }
    }

    fun shellsJson(): JsonArray = buildJsonArray {
        shells.entries.sortedBy { it.value.started }.forEach { (name, p) ->
            add(buildJsonObject {
                put("name", name); put("cwd", p.cwd.path); put("command", p.command.joinToString(" "))
                put("attached", p.attached); put("created", p.started)
            })
        }
    }

    private fun gitBranch(dir: File): String? {
        var d: File? = dir
        while (d != null && !File(d, ".git/HEAD").isFile) d = d.parentFile
        val head = d?.let { File(it, ".git/HEAD").readText().trim() } ?: return null
        return head.removePrefix("ref: refs/heads/").takeIf { it != head } ?: head.take(7)
    }

    fun start(agentId: String, cwd: File, prompt: String?, id: String = UUID.randomUUID().toString()): Session {
        val a = agents.find { it.id == agentId } ?: throw RpcError("not-found", "no hay un agente $agentId en ${server.name}")
        if (!a.ready) throw RpcError("not-ready", "${a.name} no está listo en ${server.name}")
        if (!cwd.isDirectory) throw RpcError("not-found", "no existe la carpeta ${cwd.path}")
        val p = Proc(a.command, cwd, 120, 36) {}
        if (!prompt.isNullOrBlank()) p.say(prompt + "\n")
        return Session(id, b64u(Crypto.randomBytes(9)), a.id, prompt, p).also { sessions[it.id] = it }
    }

    fun newShell(name: String?, cwd: File, cols: Int, rows: Int): Pair<String, Proc> {
        val n = name ?: generateSequence(1) { it + 1 }.map { "sh$it" }.first { !shells.containsKey(it) }
        if (!cwd.isDirectory) throw RpcError("not-found", "no existe la carpeta ${cwd.path}")
        return n to Proc(program, cwd, cols, rows) { shells.remove(n, it) }.also { shells[n] = it }
    }
}

/** info, org.status, agents.status, agent.start/started, sessions.list, session.messages, session.share, shells.list/kill (fs.*: Files.kt). */
fun Server.core() {
    on("info") {
        buildJsonObject {
            put("id", id); put("name", name); put("version", "stand-in")
            put("host", InetAddress.getLocalHost().hostName); put("os", System.getProperty("os.name"))
            put("arch", System.getProperty("os.arch")); put("user", System.getProperty("user.name")); put("home", home())
            put("startedAt", iso(started)); put("sessions", work.sessions.size); put("shells", work.shells.size)
        }
    }
    on("org.status") {
        buildJsonObject {
            put("org", null as String?)
            put("launch", methods.containsKey("agent.start"))
            put("features", buildJsonArray {
                if (methods.containsKey("agent.start")) add(JsonPrimitive("launch"))
                if (methods.containsKey("encargos.list")) add(JsonPrimitive("encargos"))
            })
        }
    }
    on("agents.status") {
        buildJsonObject {
            put("agents", buildJsonArray {
                work.agents.forEach { a ->
                    add(buildJsonObject { put("id", a.id); put("name", a.name); put("ready", a.ready); put("prompt", true); put("version", null as String?) })
                }
            })
        }
    }
    on("agent.start") { c ->
        val s = work.start(c.str("agent"), localPath(c.opt("cwd")), c.opt("prompt"))
        buildJsonObject { put("ref", s.ref); put("cwd", s.proc.cwd.path); put("sessionId", s.id) }
    }
    on("agent.started") { c ->
        val s = work.sessions.values.find { it.ref == c.str("ref") } ?: throw RpcError("not-found", "no se arrancó nada con ese ref")
        buildJsonObject { put("sessionId", s.id); put("closed", !s.proc.alive) }
    }
    on("sessions.list") { buildJsonObject { put("sessions", work.sessionsJson()) } }
    on("session.messages") { c ->
        val p = (work.sessions[c.str("id")] ?: throw RpcError("not-found", "no existe esa sesión")).proc
        val said = synchronized(p) { p.turns.map { Triple(it.first, it.second.toString(), it.third) } }
        buildJsonObject {
            put("messages", buildJsonArray {
                said.forEach { (role, text, at) ->
                    val t = text.replace(ANSI, "").replace("\r", "").trim()
                    if (t.isNotEmpty()) add(buildJsonObject { put("role", role); put("text", t); put("timestamp", iso(at)) })
                }
            })
        }
    }
    on("shells.list") { buildJsonObject { put("shells", work.shellsJson()) } }
    // Ends the shell and all it runs; its terminals get term.exit as the pty closes.
    on("shells.kill") { c ->
        val p = work.shells.remove(c.str("name")) ?: throw RpcError("not-found", "no existe esa shell")
        ProcessHandle.of(p.pty.pid()).ifPresent { h -> h.descendants().forEach { it.destroyForcibly() }; h.destroyForcibly() }
        p.pty.waitFor(5, TimeUnit.SECONDS)
        JsonObject(emptyMap())
    }
    // Shares a session with the org's team: access "view" or "use"; none stops sharing.
    on("session.share") { c ->
        val s = work.sessions[c.str("id")] ?: throw RpcError("not-found", "no existe esa sesión")
        val access = c.opt("access")
        if (access != null && access != "view" && access != "use") throw RpcError("bad-params", "acceso desconocido: $access")
        s.share = access
        JsonObject(emptyMap())
    }
}

/**
 * Terminals: term.open {session | ref | shell?, cwd?, cols, rows, tag} → {stream, name (shells)};
 * term.input {stream, data (base64)}, term.resize {stream, cols, rows} → {cols, rows}, term.close {stream};
 * events term.data {stream, tag, data (base64)} and term.exit {stream, tag, reason}, on the opening channel.
 */
fun Server.terms() {
    val open = ConcurrentHashMap<String, Pair<Peer, Proc>>()
    fun stream(c: Call) = open[c.str("stream")]?.takeIf { it.first === c.peer }?.second
        ?: throw RpcError("not-found", "esa terminal no está abierta")
    on("term.open") { c ->
        val cols = c.int("cols", 120); val rows = c.int("rows", 36)
        val session = c.opt("session")?.let { work.sessions[it] ?: throw RpcError("not-found", "no existe esa sesión") }
            ?: c.opt("ref")?.let { r -> work.sessions.values.find { it.ref == r } ?: throw RpcError("not-found", "no se arrancó nada con ese ref") }
        // name: only for a shell (the app keys a shell tab by it).
        val (name, p) = session?.let { null to it.proc }
            ?: c.opt("shell")?.let { n -> work.shells[n]?.let { n to it } }
            ?: work.newShell(c.opt("shell"), localPath(c.opt("cwd")), cols, rows)
        if (!p.alive) throw RpcError("gone", "la sesión terminó: retomala")
        p.resize(cols, rows)
        val id = b64u(Crypto.randomBytes(9))
        open[id] = c.peer to p
        c.peer.onClose += { open.remove(id); p.detach(id) }
        val tag = JsonPrimitive(c.opt("tag"))
        // Output flows only once the reply, with the stream id, is out.
        c.after += { p.attach(id) { ev, params -> c.peer.event(ev, JsonObject(params + ("tag" to tag))) } }
        buildJsonObject { put("stream", id); put("name", name) }
    }
    on("term.input") { c ->
        stream(c).input(Base64.getDecoder().decode(c.str("data")))
        JsonObject(emptyMap())
    }
    on("term.resize") { c ->
        val p = stream(c)
        p.resize(c.int("cols", 120), c.int("rows", 36))
        // The pane's size now: another device attached to the same process may have set it last.
        p.pty.winSize.let { buildJsonObject { put("cols", it.columns); put("rows", it.rows) } }
    }
    on("term.close") { c ->
        stream(c).detach(c.str("stream"))
        open.remove(c.str("stream"))
        JsonObject(emptyMap())
    }
}
