/*
 * STAND-IN (stubs/): previews on the stand-in server (see StandIn.kt). Every 2 s it reads which TCP
 * ports the processes of each session listen on (/proc/net/tcp{,6} and their sockets) and, when that
 * changes, sends `preview.changed {sessionId, ports}`. preview.tcp.open/data/ack/close relay one
 * channel's connections to those local ports; events preview.tcp.data {id, data} and
 * preview.tcp.close {id} go back on that channel, with at most WINDOW bytes not yet acknowledged.
 */
package app.dorberex.stub

import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val WINDOW = 256 * 1024
private const val QUEUED = 1024 * 1024
private const val CONNS = 32

/** A listening socket of a session: its address as the tunnel dials it, port and owners. */
private data class Listen(val addr: String, val port: Int, val pids: List<Int>)

/** The listening TCP sockets (inode → address and port), IPv4 and IPv6. */
private fun listening(): Map<String, Pair<String, Int>> {
    val out = HashMap<String, Pair<String, Int>>()
    for (v6 in listOf(false, true)) {
        val f = File(if (v6) "/proc/net/tcp6" else "/proc/net/tcp")
        if (!f.canRead()) continue
        f.readLines().drop(1).forEach { line ->
            val c = line.trim().split(Regex("\\s+"))
            if (c.size < 10 || c[3] != "0A") return@forEach
            val (ip, port) = c[1].split(':')
            val loop = when {
                v6 && (ip.all { it == '0' } || ip == "00000000000000000000000001000000") -> "::1"
                !v6 && (ip == "00000000" || ip.endsWith("7F")) -> "127.0.0.1"
                else -> null
            }
            val addr = loop ?: if (v6) {
                InetAddress.getByAddress(ByteArray(16) { ip.substring(it / 4 * 8, it / 4 * 8 + 8).chunked(2).reversed()[it % 4].toInt(16).toByte() }).hostAddress
            } else {
                InetAddress.getByAddress(ip.chunked(2).reversed().map { it.toInt(16).toByte() }.toByteArray()).hostAddress
            }
            out[c[9]] = addr to port.toInt(16)
        }
    }
    return out
}

/** What the processes of [p] listen on. */
private fun ports(p: Proc, socks: Map<String, Pair<String, Int>>): List<Listen> {
    val by = LinkedHashMap<Pair<String, Int>, MutableList<Int>>()
    for (h in p.tree()) {
        val pid = h.pid().toInt()
        File("/proc/$pid/fd").listFiles()?.forEach { fd ->
            val link = runCatching { java.nio.file.Files.readSymbolicLink(fd.toPath()).toString() }.getOrNull() ?: return@forEach
            if (!link.startsWith("socket:[")) return@forEach
            socks[link.substring(8, link.length - 1)]?.let { a -> by.getOrPut(a) { mutableListOf() }.let { if (pid !in it) it += pid } }
        }
    }
    return by.map { (a, pids) -> Listen(a.first, a.second, pids) }
}

/** Does [addr]:[port] answer like an HTTP server? */
private fun speaksHttp(addr: String, port: Int): Boolean = runCatching {
    Socket().use { s ->
        s.connect(InetSocketAddress(addr, port), 500)
        s.soTimeout = 1_000
        s.getOutputStream().write("HEAD / HTTP/1.0\r\nHost: localhost\r\n\r\n".toByteArray())
        String(s.getInputStream().readNBytes(5)) == "HTTP/"
    }
}.getOrDefault(false)

/** One relayed connection: the local socket, bytes sent but not acknowledged, and the writes queued for it. */
private class Conn(val id: Int, val peer: Peer, val socket: Socket) {
    private val lock = Object()
    private var unacked = 0
    private val queue = LinkedBlockingQueue<ByteArray>()
    private val room = Semaphore(QUEUED)
    @Volatile var closed = false

    fun start(onEnd: () -> Unit) {
        thread(isDaemon = true, name = "preview $id ←") {
            val buf = ByteArray(32 * 1024)
            try {
                while (true) {
                    val n = socket.getInputStream().read(buf)
                    if (n < 0) break
                    synchronized(lock) { while (unacked >= WINDOW && !closed) lock.wait(1_000); unacked += n }
                    if (closed) break
                    peer.event("preview.tcp.data", buildJsonObject { put("id", id); put("data", Base64.getEncoder().encodeToString(buf.copyOf(n))) })
                }
            } catch (_: Exception) {
            }
            if (!closed) peer.event("preview.tcp.close", buildJsonObject { put("id", id) })
            close(); onEnd()
        }
        thread(isDaemon = true, name = "preview $id →") {
            try {
                while (true) {
                    val b = queue.take()
                    if (b.isEmpty()) break
                    socket.getOutputStream().write(b)
                    room.release(b.size)
                }
            } catch (_: Exception) {
            }
            close()
        }
    }

    /** Queues [b] for the local socket; waits only while a full megabyte is still queued. */
    fun write(b: ByteArray) {
        if (closed) throw RpcError("closed", "la conexión ya se cerró")
        if (b.isEmpty()) return
        room.acquire(minOf(b.size, QUEUED))
        queue.put(b)
    }

    fun ack(n: Int) = synchronized(lock) { unacked = maxOf(0, unacked - n); lock.notifyAll() }

    /** The far side closed: what is queued is written, then the socket closes. */
    fun finish() = queue.put(ByteArray(0))

    fun close() {
        closed = true
        runCatching { socket.close() }
        synchronized(lock) { lock.notifyAll() }
    }
}

fun Server.previews() {
    val seen = ConcurrentHashMap<String, Long>()  // "session|addr|port" → since (ms)
    val web = ConcurrentHashMap<String, Boolean>()
    thread(isDaemon = true, name = "previews $name") {
        while (true) {
            Thread.sleep(2_000)
            val socks = runCatching { listening() }.getOrDefault(emptyMap())
            for (s in work.sessions.values) {
                val listens = runCatching { ports(s.proc, socks) }.getOrDefault(emptyList())
                val list = JsonArray(listens.map { l ->
                    val k = "${s.id}|${l.addr}|${l.port}"
                    val since = seen.getOrPut(k) { System.currentTimeMillis() }
                    buildJsonObject {
                        put("port", l.port); put("addr", l.addr); put("since", Instant.ofEpochMilli(since).toString())
                        put("web", web.getOrPut(k) { speaksHttp(l.addr, l.port) })
                        put("name", runCatching { File("/proc/${l.pids.first()}/comm").readText().trim() }.getOrNull())
                        put("pids", JsonArray(l.pids.map { JsonPrimitive(it) }))
                    }
                })
                val keys = listens.map { "${s.id}|${it.addr}|${it.port}" }.toSet()
                seen.keys.removeIf { it.startsWith("${s.id}|") && it !in keys }
                web.keys.removeIf { it.startsWith("${s.id}|") && it !in keys }
                val before = work.ports.put(s.id, list)
                if (before != null && before != list || before == null && list.isNotEmpty())
                    broadcast("preview.changed", buildJsonObject { put("sessionId", s.id); put("ports", list) })
            }
            work.ports.keys.retainAll(work.sessions.keys)
        }
    }

    val conns = ConcurrentHashMap<Pair<Peer, Int>, Conn>()
    val next = AtomicInteger()
    fun conn(c: Call): Conn {
        val id = c.params["id"]?.jsonPrimitive?.intOrNull ?: throw RpcError("bad-params", "falta id")
        return conns[c.peer to id] ?: throw RpcError("not-found", "esa conexión no está abierta")
    }

    on("preview.tcp.open") { c ->
        val s = work.sessions[c.str("sessionId")] ?: throw RpcError("not-found", "no existe esa sesión")
        val port = c.int("port", -1)
        val addr = c.opt("addr") ?: "127.0.0.1"
        val loop = runCatching { InetAddress.getByName(addr).isLoopbackAddress }.getOrDefault(false)
        if (ports(s.proc, listening()).none { it.port == port && (it.addr == addr || loop) })
            throw RpcError("forbidden", "la sesión no escucha en $addr:$port")
        if (conns.keys.count { it.first === c.peer } >= CONNS) throw RpcError("limit", "demasiadas conexiones abiertas")
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(addr, port), 5_000)
        } catch (e: ConnectException) {
            throw RpcError("refused", "nada escucha en $addr:$port")
        } catch (e: SocketTimeoutException) {
            throw RpcError("timeout", "$addr:$port no contestó")
        }
        socket.tcpNoDelay = true
        val id = next.incrementAndGet()
        val conn = Conn(id, c.peer, socket)
        conns[c.peer to id] = conn
        c.peer.onClose += { conns.remove(c.peer to id)?.close() }
        // Its bytes flow once the reply, with the id, is out.
        c.after += { conn.start { conns.remove(c.peer to id) } }
        buildJsonObject { put("id", id) }
    }
    on("preview.tcp.data") { c ->
        conn(c).write(Base64.getDecoder().decode(c.str("data")))
        JsonObject(emptyMap())
    }
    on("preview.tcp.ack") { c ->
        conn(c).ack(c.int("bytes", 0))
        JsonObject(emptyMap())
    }
    on("preview.tcp.close") { c ->
        val id = c.params["id"]?.jsonPrimitive?.intOrNull
        conns.remove(c.peer to id)?.apply { closed = true; finish() }
        JsonObject(emptyMap())
    }
}
