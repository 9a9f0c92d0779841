package app.dorberex.desktop

import app.dorberex.protocol.Channel
import app.dorberex.protocol.PaneSize
import app.dorberex.protocol.RpcException
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Full terminal reset sequence (ESC c = RIS). */
private val RESET = "\u001bc".encodeToByteArray()

/**
 * La terminal remota [tag] de un servidor, como [TtyConnector] del widget: la salida llega en
 * eventos `term.data` (ver [event]) y se lee bloqueando en [read]; lo tecleado va por
 * `term.input`, el tamaño por `term.resize`, en orden. [stream] es el id que dio `term.open`.
 */
class RemoteTty(
    private val scope: CoroutineScope,
    private val ch: Channel,
    val tag: String,
    private val name: String,
) : TtyConnector {
    @Volatile var stream: String = ""
    /** Lo tecleado pide una aprobación vencida: queda retenido hasta [retryHeld]. */
    var onNeedsAccess: () -> Unit = {}
    /** El servidor perdió esta terminal con el canal todavía abierto. */
    var onLost: () -> Unit = {}
    /** Lo tecleado no se pudo mandar. */
    var onDropped: () -> Unit = {}
    /** El tamaño que otra pantalla le fijó al panel, o null si manda el nuestro. */
    var onForeign: (PaneSize?) -> Unit = {}
    /** La terminal terminó del lado del servidor. */
    var onExit: (String) -> Unit = {}

    private sealed interface Out
    private class Input(val bytes: ByteArray) : Out
    private class Size(val cols: Int, val rows: Int) : Out
    private object Retry : Out

    private val outbox = kotlinx.coroutines.channels.Channel<Out>(UNLIMITED)
    // Solo los toca el envío, que corre de a uno.
    private val held = ArrayList<ByteArray>()
    private var holding = false
    @Volatile private var ended = false
    @Volatile private var lost = false

    // Lo que llega del servidor; EOF cierra la lectura.
    private val inbox = LinkedBlockingQueue<ByteArray>()
    private val eof = ByteArray(0)
    private val utf8 = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
    private var partial = ByteArray(0)
    private val ajuste = AjusteEmoji()
    private var ready = ""
    private var done = false

    init {
        // El flujo arranca sobre una terminal limpia: la repetición de la pantalla se dibuja desde cero.
        inbox.add(RESET)
        scope.launch { for (o in outbox) send(o) }
    }

    /** Un evento `term.data` o `term.exit` de esta terminal (en cualquier hilo). */
    fun event(ev: String, params: JsonObject) {
        when (ev) {
            "term.data" -> params["data"]?.jsonPrimitive?.contentOrNull?.let { inbox.add(Base64.getDecoder().decode(it)) }
            "term.exit" -> {
                if (ended) return
                ended = true
                inbox.add(eof)
                outbox.close()
                onExit(params["reason"]?.jsonPrimitive?.contentOrNull ?: "terminó")
            }
        }
    }

    override fun read(buf: CharArray, offset: Int, length: Int): Int {
        while (ready.isEmpty()) {
            if (done) return -1
            // Un emoji que todavía puede crecer se retiene un momento; si no llega nada más, sale.
            val b = if (ajuste.esperando) inbox.poll(HOLD_MS, TimeUnit.MILLISECONDS) else inbox.take()
            ready = when {
                b == null -> ajuste.resto()
                b === eof -> { done = true; decode(b, true).let(ajuste::pedazo) + ajuste.resto() }
                else -> ajuste.pedazo(decode(b, false))
            }
        }
        val n = minOf(length, ready.length)
        ready.toCharArray(buf, offset, 0, n)
        ready = ready.substring(n)
        return n
    }

    // UTF-8 por pedazos: los bytes de un carácter cortado esperan al evento siguiente.
    private fun decode(b: ByteArray, end: Boolean): String {
        val inb = ByteBuffer.wrap(partial + b)
        val out = CharBuffer.allocate(inb.remaining() + 2)
        utf8.decode(inb, out, end)
        if (end) utf8.flush(out)
        partial = ByteArray(inb.remaining()).also { inb.get(it) }
        return out.flip().toString()
    }

    override fun write(bytes: ByteArray) {
        if (ended || lost || outbox.trySend(Input(bytes.copyOf())).isFailure) onDropped()
    }

    override fun resize(termSize: TermSize) {
        if (!ended) outbox.trySend(Size(termSize.columns, termSize.rows))
    }

    /** Manda lo retenido por falta de aprobación (ya aprobado). */
    fun retryHeld() {
        outbox.trySend(Retry)
    }

    private suspend fun send(o: Out) {
        when (o) {
            is Retry -> {
                holding = false
                val list = held.toList()
                held.clear()
                for (b in list) send(Input(b))
            }
            is Input -> {
                if (holding) { held += o.bytes; return }
                if (lost) return onDropped()
                // Lo que ya esperaba en la cola va en el mismo pedido.
                var bytes = o.bytes
                while (true) {
                    val next = outbox.tryReceive().getOrNull() ?: break
                    if (next is Input) bytes += next.bytes else { input(bytes); send(next); return }
                }
                input(bytes)
            }
            is Size -> runCatching {
                val r = ch.call("term.resize", buildJsonObject { put("stream", stream); put("cols", o.cols); put("rows", o.rows) })
                val cols = (r as? JsonObject)?.get("cols")?.jsonPrimitive?.intOrNull
                val rows = (r as? JsonObject)?.get("rows")?.jsonPrimitive?.intOrNull
                onForeign(if (cols != null && rows != null && (cols != o.cols || rows != o.rows)) PaneSize(cols, rows) else null)
            }
        }
    }

    private suspend fun input(bytes: ByteArray) {
        try {
            ch.call("term.input", buildJsonObject { put("stream", stream); put("data", Base64.getEncoder().encodeToString(bytes)) })
        } catch (e: RpcException) {
            when (e.code) {
                AppState.LOCKED -> { holding = true; held += bytes; onNeedsAccess() }
                // Sin canal o sin respuesta: el servidor se ocupa de la reconexión.
                "closed", "timeout" -> onDropped()
                else -> if (!ended) { lost = true; onLost(); onDropped() }
            }
        }
    }

    override fun isConnected(): Boolean = !ended

    override fun getName(): String = name

    /** Suelta la terminal: deja de leer y se lo avisa al servidor. */
    override fun close() {
        if (ended) return
        ended = true
        inbox.add(eof)
        outbox.close()
        val id = stream
        if (id.isNotEmpty()) scope.launch { runCatching { ch.call("term.close", buildJsonObject { put("stream", id) }) } }
    }

    private companion object {
        const val HOLD_MS = 40L
    }
}
