package app.dorberex.protocol

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Error de una llamada: el texto para mostrar y un código ("timeout", "forbidden", "offset"…). */
class RpcException(message: String, val code: String? = null) : Exception(message)

/** Esperas de reconexión, en ms. */
object Reconnect {
    /** Al servidor: 1 s, 2 s, 4 s… hasta 30 s; tras un reinicio anunciado del hub, casi enseguida. */
    fun delayFor(attempt: Int, fast: Boolean): Long = if (fast) 300L else minOf(30_000L, 1_000L shl minOf(attempt, 5))
    /** A una terminal: 0,5 s, 1 s, 2 s… hasta 8 s. */
    fun termRetryDelay(attempt: Int): Long = minOf(8_000L, 500L shl minOf(attempt, 4))
}

/**
 * Marcos del enlace con el hub por TCP: largo (int), tipo (byte), canal (int), cuerpo.
 * El hub desafía, el dispositivo firma (HELLO = pública Ed25519 + firma), el hub acepta (READY).
 * OPEN lleva el id del servidor y el primer mensaje del apretón; DATA, los bytes cifrados
 * de punta a punta; CLOSE, el motivo; RESTART anuncia un reinicio planeado del hub.
 */
object Wire {
    const val CHALLENGE = 0; const val HELLO = 1; const val READY = 2; const val OPEN = 3
    const val DATA = 4; const val CLOSE = 5; const val RESTART = 6
    private const val MAX = 16 shl 20
    /** Motivo de CLOSE cuando el primer mensaje no abre con la llave del servidor. */
    const val BAD_KEY = "la llave del servidor no coincide con la del pareo"

    class Frame(val type: Int, val ch: Int, val body: ByteArray)

    fun helloMessage(challenge: ByteArray) = "dorberex-hub|".encodeToByteArray() + challenge

    fun write(out: DataOutputStream, type: Int, ch: Int, body: ByteArray) = synchronized(out) {
        out.writeInt(body.size + 5); out.writeByte(type); out.writeInt(ch); out.write(body); out.flush()
    }

    fun read(inp: DataInputStream): Frame {
        val n = inp.readInt()
        if (n !in 5..MAX) throw IOException("marco inválido")
        val type = inp.readUnsignedByte()
        val ch = inp.readInt()
        return Frame(type, ch, ByteArray(n - 5).also(inp::readFully))
    }
}

/**
 * Conexión a un hub ("host:puerto"). Dentro van los canales cifrados a cada servidor de ese hub.
 * [onClose] se llama una vez, cuando el enlace se corta por el lado que sea.
 */
class DeviceClient(val hub: String, private val keys: DeviceKeys) {
    var onClose: ((String) -> Unit)? = null
    /** El hub anunció un reinicio planeado: se reconecta rápido. */
    @Volatile var restartPlanned = false
        private set
    private val socket = Socket()
    private lateinit var out: DataOutputStream
    private val channels = ConcurrentHashMap<Int, Channel>()
    private val opening = ConcurrentHashMap<Int, Pair<Handshake.Initiator, CompletableDeferred<Channel>>>()
    private val nextId = AtomicInteger()
    private val closed = AtomicBoolean()

    /** Conecta y se presenta firmando el desafío del hub; vuelve cuando el hub la acepta. */
    suspend fun connect(): Unit = withContext(Dispatchers.IO) {
        try {
            socket.connect(InetSocketAddress(hub.substringBeforeLast(':'), hub.substringAfterLast(':').toInt()), 10_000)
            socket.tcpNoDelay = true
            socket.soTimeout = 15_000
            val inp = DataInputStream(BufferedInputStream(socket.getInputStream()))
            out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
            val c = Wire.read(inp)
            if (c.type != Wire.CHALLENGE) throw IOException("no contesta como hub")
            Wire.write(out, Wire.HELLO, 0, keys.signPublic + Crypto.sign(keys.signSeed, Wire.helloMessage(c.body)))
            val r = Wire.read(inp)
            if (r.type != Wire.READY) throw IOException(r.body.decodeToString())
            socket.soTimeout = 0
            thread(isDaemon = true, name = "hub $hub") { readLoop(inp) }
        } catch (e: IOException) {
            closed.set(true); runCatching { socket.close() }
            throw RpcException("sin conexión con el hub: ${e.message}")
        }
    }

    /** Abre un canal cifrado con el servidor [agentId], cuya llave guardada es [agentNoisePublic]. */
    suspend fun open(agentId: String, agentNoisePublic: String, timeoutMs: Long = 15_000): Channel {
        val id = nextId.incrementAndGet()
        val hs = Handshake.Initiator(keys.noise, unb64u(agentNoisePublic))
        val done = CompletableDeferred<Channel>()
        opening[id] = hs to done
        val aid = agentId.encodeToByteArray()
        try { withContext(Dispatchers.IO) { write(Wire.OPEN, id, byteArrayOf(aid.size.toByte()) + aid + hs.message) } }
        catch (e: RpcException) { opening.remove(id); throw e }
        return withTimeoutOrNull(timeoutMs) { done.await() } ?: run {
            opening.remove(id)
            runCatching { write(Wire.CLOSE, id, "timeout".encodeToByteArray()) }
            throw RpcException("el servidor no contestó a tiempo", "timeout")
        }
    }

    /** Corta el enlace (p. ej. si el servidor dejó de contestar); termina en [onClose]. */
    fun drop() = shutdown("sin respuesta")

    /** Escritura bloqueante de un marco. */
    internal fun write(type: Int, ch: Int, body: ByteArray) {
        if (closed.get()) throw RpcException("sin conexión", "closed")
        try { Wire.write(out, type, ch, body) }
        catch (e: IOException) { shutdown(e.message ?: "conexión cortada"); throw RpcException("sin conexión", "closed") }
    }

    internal fun forget(ch: Int) { channels.remove(ch) }

    private fun readLoop(inp: DataInputStream) {
        try {
            while (true) {
                val f = Wire.read(inp)
                when (f.type) {
                    Wire.DATA -> opening.remove(f.ch)?.let { (hs, done) -> finish(f.ch, hs, done, f.body) }
                        ?: channels[f.ch]?.receive(f.body)
                    Wire.CLOSE -> f.body.decodeToString().let { why ->
                        opening.remove(f.ch)?.second?.completeExceptionally(RpcException(why, if (why == Wire.BAD_KEY) "key" else "closed"))
                            ?: channels.remove(f.ch)?.closed(why)
                    }
                    Wire.RESTART -> restartPlanned = true
                }
            }
        } catch (e: Exception) {
            shutdown(when {
                restartPlanned -> "el hub se reinicia"
                e is EOFException -> "el hub cerró la conexión"
                else -> e.message ?: "conexión cortada"
            })
        }
    }

    // En el hilo lector: el canal queda registrado antes de leer el marco siguiente.
    private fun finish(id: Int, hs: Handshake.Initiator, done: CompletableDeferred<Channel>, reply: ByteArray) {
        try {
            val ch = Channel(this, id, hs.finish(reply))
            channels[id] = ch
            done.complete(ch)
        } catch (_: GeneralSecurityException) {
            runCatching { write(Wire.CLOSE, id, Wire.BAD_KEY.encodeToByteArray()) }
            done.completeExceptionally(RpcException(Wire.BAD_KEY, "key"))
        }
    }

    private fun shutdown(reason: String) {
        if (!closed.compareAndSet(false, true)) return
        runCatching { socket.close() }
        opening.values.forEach { it.second.completeExceptionally(RpcException("sin conexión con el hub: $reason", "closed")) }
        opening.clear()
        channels.values.forEach { it.closed(reason) }
        channels.clear()
        onClose?.invoke(reason)
    }
}

/**
 * Canal cifrado con un servidor, a través del hub. Pedidos `{id, method, params}`, respuestas
 * `{id, result}` o `{id, error: {code, message}}`, eventos `{event, params}`.
 * [onEvent] y [onClose] corren en el hilo lector del hub: que no se bloqueen.
 */
class Channel internal constructor(private val client: DeviceClient, private val id: Int, private val box: SecureBox) {
    var onEvent: ((String, JsonElement) -> Unit)? = null
    var onClose: ((String) -> Unit)? = null
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonElement>>()
    private val seq = AtomicLong()
    private val done = AtomicBoolean()

    /** Entrega el pedido; el Deferred se completa con la respuesta o con un [RpcException]. */
    suspend fun send(method: String, params: JsonObject = JsonObject(emptyMap())): Deferred<JsonElement> {
        if (done.get()) throw RpcException("sin conexión", "closed")
        val n = seq.incrementAndGet()
        val d = CompletableDeferred<JsonElement>()
        pending[n] = d
        val msg = buildJsonObject { put("id", n); put("method", method); put("params", params) }
        try {
            // Cifrar y escribir juntos: el contador del nonce sigue el orden del cable.
            withContext(Dispatchers.IO) { synchronized(box) { client.write(Wire.DATA, id, box.seal(msg.toString().encodeToByteArray())) } }
        } catch (e: RpcException) { pending.remove(n); throw e }
        return d
    }

    suspend fun call(method: String, params: JsonObject = JsonObject(emptyMap()), timeoutMs: Long = 30_000): JsonElement {
        val d = send(method, params)
        return withTimeoutOrNull(timeoutMs) { d.await() } ?: run {
            pending.values.remove(d)
            throw RpcException("el servidor no contestó a tiempo", "timeout")
        }
    }

    /** Cierra el canal; también avisa a [onClose]. */
    suspend fun close() {
        if (done.get()) return
        runCatching { withContext(Dispatchers.IO) { client.write(Wire.CLOSE, id, ByteArray(0)) } }
        client.forget(id)
        closed("cerrado")
    }

    internal fun receive(sealed: ByteArray) {
        val m = try { Json.parseToJsonElement(box.open(sealed).decodeToString()).jsonObject }
            catch (e: Exception) { client.forget(id); return closed("mensaje ilegible en el canal") }
        val n = m["id"]?.jsonPrimitive?.longOrNull
        if (n == null) {
            val ev = m["event"]?.jsonPrimitive?.contentOrNull ?: return
            onEvent?.invoke(ev, m["params"] ?: JsonObject(emptyMap()))
            return
        }
        val d = pending.remove(n) ?: return
        val err = m["error"] as? JsonObject
        if (err == null) d.complete(m["result"] ?: JsonNull)
        else d.completeExceptionally(RpcException(err["message"]?.jsonPrimitive?.contentOrNull ?: "error del servidor",
            err["code"]?.jsonPrimitive?.contentOrNull))
    }

    internal fun closed(reason: String) {
        if (!done.compareAndSet(false, true)) return
        pending.values.forEach { it.completeExceptionally(RpcException("sin conexión: $reason", "closed")) }
        pending.clear()
        onClose?.invoke(reason)
    }
}
