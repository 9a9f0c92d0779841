/*
 * STAND-IN (stubs/), not part of the app: plays, on this machine only, the Dorberex hub and one or
 * more servers ("agents" machines) that the desktop app talks to. The real hub and server can't be
 * had here. It speaks the app's own wire (app.dorberex.protocol: Wire frames, Handshake, SecureBox):
 * the hub part checks the device's signature and only relays the end-to-end encrypted bytes; each
 * server part ends the channel with its own X25519 key and answers with real local work (Work.kt and
 * the files beside it). Its coding agents are stand-ins: a local program (DORBEREX_STUB_AGENT, default $SHELL)
 * run in a pty per session. The phone that approves access is its console (Approvals.kt).
 *
 * Start: java -cp <app classpath> app.dorberex.stub.StandInKt [--root=DIR] [port] [server name...]
 *   port: args or DORBEREX_STUB_PORT, default 7455 (0 = any free port); keys kept in
 *   DORBEREX_STUB_DIR (default ~/.dorberex-stub). It prints one pairing code ("dorberex1.…") per
 *   server, for the app's "Agregar servidor". --root (or DORBEREX_STUB_ROOT, default the home):
 *   the folder that fs.* serves (Files.kt). --lock[=SECONDS] (or DORBEREX_STUB_LOCK=SECONDS): what
 *   drives a server answers "locked" until the device is elevated, for SECONDS (900) (Approvals.kt).
 * New methods: a file with `fun Server.xxx()` that calls on("method") { call -> ... }, listed in INSTALL.
 */
package app.dorberex.stub

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.Handshake
import app.dorberex.protocol.KeyPair
import app.dorberex.protocol.PairingCode
import app.dorberex.protocol.SecureBox
import app.dorberex.protocol.Wire
import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What each server answers: the installers of its methods, one for each part (Work.kt holds core and terms). */
val INSTALL: List<Server.() -> Unit> =
    listOf(Server::core, Server::terms, Server::files, Server::previews, Server::stats, Server::encargos, Server::approvals, Server::org)

fun main(argv: Array<String>) {
    val root = File(argv.firstOrNull { it.startsWith("--root=") }?.substringAfter('=')
        ?: System.getenv("DORBEREX_STUB_ROOT") ?: System.getProperty("user.home")).canonicalFile
    val lock = (argv.firstOrNull { it.startsWith("--lock") }?.substringAfter('=', "900") ?: System.getenv("DORBEREX_STUB_LOCK"))?.toLongOrNull()
    val args = argv.filter { !it.startsWith("--") }
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("DORBEREX_STUB_PORT")?.toIntOrNull() ?: 7455
    val dir = File(System.getenv("DORBEREX_STUB_DIR") ?: (System.getProperty("user.home") + "/.dorberex-stub")).apply { mkdirs() }
    // The test folder the app offers first ("Carpeta de prueba", ~/dorberex-hola), as a server's install leaves it.
    File(System.getProperty("user.home"), "dorberex-hola").mkdirs()
    val hub = Hub(port)
    for (name in args.drop(1).ifEmpty { listOf("local") }) {
        val s = Server(name, dir, root).also { it.lock = lock }
        INSTALL.forEach { it(s) }
        hub.servers[s.id] = s
        println("$name: " + PairingCode("localhost:${hub.port}", s.id, b64u(s.key.publicKey), name).encode())
    }
    println("hub en localhost:${hub.port}")
    phoneConsole(hub.servers.values)
    hub.run()
}

/** Error de un método: llega al escritorio como RpcException(message, code). */
class RpcError(val code: String, message: String) : Exception(message)

/** One request: its params, the channel it came on, and what runs once the reply is out. */
class Call(val peer: Peer, val params: JsonObject) {
    val after = mutableListOf<() -> Unit>()
    fun opt(k: String): String? = params[k]?.jsonPrimitive?.contentOrNull
    fun str(k: String): String = opt(k) ?: throw RpcError("bad-params", "falta $k")
    fun int(k: String, default: Int): Int = params[k]?.jsonPrimitive?.intOrNull ?: default
}

/** A server: its key (kept in dir), id, methods, the channels open to it and the folder fs.* serves. */
class Server(val name: String, dir: File, val root: File) {
    val key: KeyPair = File(dir, "$name.key").let { f ->
        if (f.exists()) KeyPair.fromPrivate(unb64u(f.readText().trim()))
        else KeyPair.generate().also { f.writeText(b64u(it.privateKey)); f.setReadable(false, false); f.setReadable(true, true) }
    }
    val id = b64u(Crypto.sha256(key.publicKey).copyOf(9))
    val methods = ConcurrentHashMap<String, (Call) -> JsonElement>()
    val peers = CopyOnWriteArrayList<Peer>()
    val started = System.currentTimeMillis()
    val work = Work(this)
    /** Seconds an elevation lasts; set (--lock), what drives the server needs one (Approvals.kt). */
    @Volatile var lock: Long? = null

    fun on(method: String, handler: (Call) -> JsonElement) { methods[method] = handler }
    fun broadcast(event: String, params: JsonObject = JsonObject(emptyMap())) = peers.forEach { it.event(event, params) }

    /** Ends the handshake (throws if the first message is not for this key). */
    fun accept(hello: ByteArray, out: (ByteArray) -> Unit): Pair<Peer, ByteArray> {
        val (device, reply, box) = Handshake.respond(key, hello)
        return Peer(this, b64u(device), box, out).also { peers += it } to reply
    }
}

/** One encrypted channel from a device; requests run in order, one at a time. */
class Peer(val server: Server, val device: String, private val box: SecureBox, private val out: (ByteArray) -> Unit) {
    private val work = Executors.newSingleThreadExecutor()
    @Volatile private var proven = false
    val onClose = CopyOnWriteArrayList<() -> Unit>()

    /** On the hub's reader thread, in wire order; throws if the bytes don't open. */
    fun receive(sealed: ByteArray) {
        val m = Json.parseToJsonElement(box.open(sealed).decodeToString()).jsonObject
        proven = true  // the device's static key is proven: events may flow
        work.execute { handle(m) }
    }

    private fun handle(m: JsonObject) {
        val method = m["method"]?.jsonPrimitive?.contentOrNull ?: return
        val call = Call(this, m["params"] as? JsonObject ?: JsonObject(emptyMap()))
        val r = try {
            val h = server.methods[method] ?: throw RpcError("unknown_method", "unknown method: $method")
            buildJsonObject { put("id", m["id"]!!); put("result", h(call)) }
        } catch (e: Exception) {
            buildJsonObject {
                put("id", m["id"]!!)
                put("error", buildJsonObject {
                    put("code", (e as? RpcError)?.code ?: "internal"); put("message", e.message ?: e.toString())
                })
            }
        }
        runCatching { write(r) }
        call.after.forEach { it() }
    }

    fun event(name: String, params: JsonObject) {
        if (proven) runCatching { write(buildJsonObject { put("event", name); put("params", params) }) }
    }

    @Synchronized private fun write(m: JsonObject) = out(box.seal(m.toString().encodeToByteArray()))

    fun closed() {
        server.peers.remove(this)
        work.shutdown()
        onClose.forEach { runCatching { it() } }
    }
}

/** The hub: loopback TCP, one link per device, relays each channel to its server. */
class Hub(port: Int) {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort
    val servers = ConcurrentHashMap<String, Server>()
    private val links = CopyOnWriteArrayList<DataOutputStream>()

    fun run() {
        // Stopping the stand-in is announced as a planned restart: devices come back fast.
        Runtime.getRuntime().addShutdownHook(Thread { links.forEach { runCatching { Wire.write(it, Wire.RESTART, 0, ByteArray(0)) } } })
        while (true) {
            val s = socket.accept()
            thread(isDaemon = true) { s.use(::link) }
        }
    }

    private fun link(s: Socket) {
        s.tcpNoDelay = true
        val inp = DataInputStream(BufferedInputStream(s.getInputStream()))
        val out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        val peers = HashMap<Int, Peer>()
        fun close(ch: Int, why: String) = Wire.write(out, Wire.CLOSE, ch, why.encodeToByteArray())
        try {
            val challenge = Crypto.randomBytes(32)
            Wire.write(out, Wire.CHALLENGE, 0, challenge)
            val h = Wire.read(inp)
            if (h.type != Wire.HELLO || h.body.size != 96 ||
                !Crypto.verify(h.body.copyOf(32), Wire.helloMessage(challenge), h.body.copyOfRange(32, 96))) {
                return close(0, "firma del dispositivo inválida")
            }
            Wire.write(out, Wire.READY, 0, ByteArray(0))
            links += out
            while (true) {
                val f = Wire.read(inp)
                when (f.type) {
                    Wire.OPEN -> {
                        val n = f.body[0].toInt() and 0xff
                        val srv = servers[String(f.body, 1, n)] ?: run { close(f.ch, "el hub no conoce ese servidor"); null }
                        srv?.runCatching { accept(f.body.copyOfRange(1 + n, f.body.size)) { Wire.write(out, Wire.DATA, f.ch, it) } }
                            ?.onSuccess { (p, reply) -> peers[f.ch] = p; Wire.write(out, Wire.DATA, f.ch, reply) }
                            ?.onFailure { close(f.ch, Wire.BAD_KEY) }
                    }
                    Wire.DATA -> peers[f.ch]?.let { p ->
                        try { p.receive(f.body) } catch (e: Exception) { peers.remove(f.ch); p.closed(); close(f.ch, "mensaje ilegible") }
                    }
                    Wire.CLOSE -> peers.remove(f.ch)?.closed()
                }
            }
        } catch (_: IOException) {
        } finally {
            links -= out
            peers.values.forEach { it.closed() }
        }
    }
}
