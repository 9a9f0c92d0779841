package app.dorberex.desktop

import app.dorberex.protocol.PreviewTunnel
import app.dorberex.protocol.RpcException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Puente de una sesión de tráfico de un preview: listener TCP local (127.0.0.1, y `::1` si se puede)
 * + conexiones multiplexadas por una única [TunnelLink].
 *
 * El [Credit] se devuelve únicamente al completarse el envío; el mensaje `preview.tcp.ack`
 * nunca devuelve crédito.
 */
internal class PreviewForwarder(
    private val link: TunnelLink,
    val target: TunnelTarget,
    private val scope: CoroutineScope,
    /** Ventana de crédito por conexión, en bytes. */
    private val window: Int = 128 * 1024,
    /** Tamaño máximo de trozo leído del socket. */
    private val chunk: Int = 32 * 1024,
    private val connMax: Int = 16,
    private val onError: (String) -> Unit = {},
    /** Fin de este flujo (cierre por el otro lado, fallo o parada). */
    private val onEnd: (String) -> Unit = {},
) {
    /** Escucha en IPv4; se intenta en IPv6. */
    private var server: ServerSocket? = null
    private var server6: ServerSocket? = null
    private val conns = ConcurrentHashMap<Int, Conn>()
    private val finished = ConcurrentHashMap.newKeySet<Int>()
    private val live = AtomicInteger(0)
    private val ended = AtomicBoolean(false)
    private val acceptors = CopyOnWriteArrayList<Job>()

    // This is 0 until start has bound the IPv4 socket.
    val localPort: Int get() = server?.localPort ?: 0
    val ipv6: Boolean get() = server6 != null
    val open: Int get() = live.get()
    val closed: Boolean get() = ended.get()

    /** Empieza a escuchar en `127.0.0.1` (IPv4) y, si se puede, en `::1` (IPv6) con el mismo
     * puerto, y lo devuelve. Un [preferred] de 1–65535 que no esté ocupado se intenta primero;
     * si está ocupado o falla el bind, se usa un puerto efímero. El bind a `::1` es best-effort:
     * si falla, el flujo sigue solo por IPv4. */
    fun start(preferred: Int): Int {
        val lo = InetAddress.getByName("127.0.0.1")
        // La disponibilidad se comprueba por conexión local antes del bind.
        val ss = (if (preferred in 1..65535 && !busy(preferred)) {
            runCatching { bindServer(lo, preferred) }.getOrNull()
        } else null) ?: bindServer(lo, 0)
        this.server = ss
        // IPv6 best-effort, mismo puerto.
        server6 = runCatching {
            ServerSocket().also {
                it.reuseAddress = true
                // ::1 is bound to the same port the IPv4 socket got, so both addresses reach one
                // local port.
                try { it.bind(InetSocketAddress(InetAddress.getByName("::1"), ss.localPort), 50) }
                catch (e: IOException) { runCatching { it.close() }; throw e }
            }
        }.getOrNull()
        // El suscriptor se registra antes de aceptar clientes.
        link.listen(::onEvent, { end(it, closeLink = false) })
        acceptors += scope.launch { acceptLoop(ss) }
        server6?.let { s6 -> acceptors += scope.launch { acceptLoop(s6) } }
        return ss.localPort
    }

    /** ¿Hay ya algo atendiendo conexiones en `port` (IPv4 loopback o IPv6 `::1`)? Se sondea
     * conectando con un socket saliente y una espera máxima de 200 ms. */
    private fun busy(port: Int): Boolean = listOf("127.0.0.1", "::1").any { host ->
        runCatching {
            java.net.Socket().use {
                it.connect(java.net.InetSocketAddress(InetAddress.getByName(host), port), 200)
            }
            true
        }.getOrDefault(false)
    }

    private fun bindServer(lo: InetAddress, port: Int): ServerSocket {
        val ssi = ServerSocket()
        ssi.reuseAddress = true
        try { ssi.bind(InetSocketAddress(lo, port), 50); return ssi }
        catch (e: IOException) { runCatching { ssi.close() }; throw e }
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ended.get()) {
            // accept throws once end closes the server socket, and that is how the loop exits.
            val s = try { ss.accept() } catch (_: IOException) { return }
            // The slot is reserved before the handler is launched, so concurrent accepts cannot
            // pass connMax. A rejected socket gives its slot back at once.
            if (live.incrementAndGet() > connMax) {
                live.decrementAndGet()
                runCatching { s.close() }
                continue
            }
            scope.launch { handle(s) }
        }
    }

    private suspend fun handle(s: java.net.Socket) {
        runCatching { s.tcpNoDelay = true }
        val id = try {
            val r = link.send("preview.tcp.open", target.json()).await()
            r.jsonObject["id"]?.jsonPrimitive?.intOrNull
                ?: throw RpcException("respuesta inválida")
        } catch (e: Exception) {
            live.decrementAndGet()
            runCatching { s.close() }
            if (!ended.get()) onError(PreviewTunnel.errorText((e as? RpcException)?.code, e.message))
            return
        }
        // end may already have walked conns before this Conn existed, so the socket must be closed
        // here.
        if (ended.get()) { // el forwarder se paró mientras el open viajaba
            live.decrementAndGet()
            runCatching { s.close() }
            return
        }
        // computeIfAbsent is needed because data events can arrive before the open reply does, and
        // onEvent then creates the Conn first. Bytes already buffered in its inbox are kept.
        val c = conns.computeIfAbsent(id) { Conn(it) }
        c.socket = s
        scope.launch { reader(c, s) } // socket→red
        scope.launch { writer(c, s) } // red→socket
    }

    /** socket→red: lee, consume crédito, envía. El crédito se devuelve al completarse el envío
     * (nunca aquí ni desde el ACK). */
    private suspend fun reader(c: Conn, s: java.net.Socket) {
        val input = try { s.getInputStream() } catch (_: IOException) { finish(c, true); return }
        val buf = ByteArray(chunk)
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) {
                    // EOF local: se avisa al servidor del cierre y se limpia la conexión.
                    if (c.done.compareAndSet(false, true)) {
                        runCatching { link.send("preview.tcp.close",
                            buildJsonObject { put("id", c.id); put("seq", c.seq) }) }
                        cleanup(c)
                    }
                    return
                }
                // A full chunk is reserved whatever n is, so with the defaults 131072 / 32768 = 4
                // sends can be in flight per connection.
                c.credit.take(chunk)
                val data = java.util.Base64.getEncoder().encodeToString(buf.copyOf(n))
                val seq = c.seq++
                link.send("preview.tcp.data", buildJsonObject {
                    put("id", c.id); put("seq", seq); put("data", data)
                }).invokeOnCompletion { e ->
                    c.credit.give(chunk) // devuelto al completarse el envío, nunca por el ACK
                    // tellServer is false here, so a failed send closes the flow without sending
                    // another close.
                    if (e != null) scope.launch { finish(c, false) } // envío fallido: cerrar sin avisar
                }
            }
        } catch (_: Exception) {
            finish(c, true)
        }
    }

    /** red→socket: escribe al socket y acusa al servidor lo realmente escrito. */
    private suspend fun writer(c: Conn, s: java.net.Socket) {
        val out = try { s.getOutputStream() } catch (_: IOException) { finish(c, true); return }
        try {
            for (data in c.inbox) {
                var total = 0
                var b: ByteArray? = data
                while (b != null) {
                    out.write(b)
                    total += b.size
                    // Chunks already queued are written in one batch, so a single ack covers all
                    // of them. For example, three 10-byte chunks give one ack with bytes 30.
                    b = c.inbox.tryReceive().getOrNull()
                }
                out.flush()
                // The ack is not awaited, so the writer never waits for a round trip before
                // draining more data.
                link.send("preview.tcp.ack", buildJsonObject { // sin await
                    put("id", c.id); put("bytes", total)
                })
            }
            finish(c, true) // bandeja cerrada
        } catch (_: Exception) {
            finish(c, true)
        }
    }

    /** Cierra un lado del flujo local. Idempotente. Si procede, avisa al servidor. */
    private suspend fun finish(c: Conn, tellServer: Boolean) {
        if (!c.done.compareAndSet(false, true)) return
        if (tellServer && !ended.get()) {
            runCatching { // con seq
                link.send("preview.tcp.close", buildJsonObject { put("id", c.id); put("seq", c.seq) })
            }
        }
        cleanup(c)
    }

    private fun cleanup(c: Conn) {
        finished.add(c.id)
        // live only counts Conns that got a socket. A Conn created by onEvent alone was never
        // counted. The remove check stops a second decrement.
        if (conns.remove(c.id) != null && c.socket != null) live.decrementAndGet()
        c.credit.kill()
        c.inbox.close()
        runCatching { c.socket?.close() }
    }

    /** Eventos entrantes del canal. El id se parsea con tolerancia (`runCatching`). */
    private fun onEvent(ev: String, data: kotlinx.serialization.json.JsonElement) {
        val o = data as? kotlinx.serialization.json.JsonObject ?: return
        // A non-primitive id gives null instead of throwing.
        val id = o["id"]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }
        when (ev) {
            "preview.tcp.data" -> {
                // Ids already cleaned up are ignored, so late data cannot bring back a Conn that
                // will never be read.
                if (id == null || id in finished) return
                val bytes = runCatching {
                    java.util.Base64.getDecoder().decode(o["data"]?.jsonPrimitive?.contentOrNull ?: return)
                }.getOrNull() ?: return
                // On an unlimited channel, trySend only fails once the inbox is closed.
                conns.computeIfAbsent(id) { Conn(it) }.inbox.trySend(bytes)
            }
            "preview.tcp.close" -> if (id != null) conns[id]?.inbox?.close()
            "preview.tcp.cut" -> end(PreviewTunnel.errorText(
                o["code"]?.jsonPrimitive?.contentOrNull, o["error"]?.jsonPrimitive?.contentOrNull))
        }
    }

    /** Para la escucha y cierra todo. Idempotente. Avisa con el motivo. */
    fun stop(reason: String = "cerrada") = end(reason)

    /** Suspende hasta que terminen los bucles de aceptación. */
    suspend fun released() = acceptors.joinAll()

    private fun end(reason: String, closeLink: Boolean = true) {
        if (!ended.compareAndSet(false, true)) return
        runCatching { server?.close() } // para accept (IPv4 e IPv6)
        runCatching { server6?.close() }
        // Setting done first makes later finish calls return early. cleanup kills the credit,
        // which wakes readers blocked in take.
        for (c in conns.values.toList()) { c.done.set(true); cleanup(c) } // desbloquea las esperas de crédito
        if (closeLink) scope.launch { closeTunnelLink(link) }
        onEnd(reason)
    }

    private inner class Conn(val id: Int) {
        val inbox = Channel<ByteArray>(Channel.UNLIMITED) // bufferada y ordenada
        val credit = Credit(window)
        @Volatile var socket: java.net.Socket? = null
        /** Siguiente seq del flujo socket→red. Solo lo incrementa `reader`. */
        var seq: Int = 0
        val done = AtomicBoolean(false)
    }
}
