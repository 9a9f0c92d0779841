/*
 * STAND-IN (stubs/): encargos on the stand-in server (see StandIn.kt), kept in memory per server.
 * A signed permission (encargos.repartir / encargos.desdeCero: `payload` + `sig`, its hash the
 * SHA-256 of the payload text, as app.dorberex.protocol.EncargoConfirm builds it) is checked (v,
 * tipo, aud, exp, the hash of `texto`, the signature by its `key`: Ed25519, or P-256 as the Secure
 * Enclave signs) and gives one encargo per target session. The server starts them itself
 * (config `inicio`): once a target is free its pedido is typed into its pty, and the answer is what
 * the session prints until its output settles (3 s). Events: `encargo`, `encargo.grant`,
 * `encargo.config`. Also encargos.list/config/fijar/revocar/parar/pasar, encargos.prefs(.guardar)
 * and `action` (send/interrupt/permit/reject) on its sessions. The servers share one process: the
 * origin's server also keeps (lists, passes, stops) the encargos its sessions sent to another one.
 */
package app.dorberex.stub

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.EncargoApp
import app.dorberex.protocol.b64u
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private val OVER = setOf("answered", "done", "failed", "expired", "revoked", "canceled")
internal val ANSI = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|\u001B[@-Z\\\\-_]")

private class Grant(
    val hash: String, val from: Pair<String, String>, val targets: List<String>, val exp: Long, val max: Int,
    val minutos: Int, val nota: String, val prefs: String, val limits: JsonObject, val srv: Server,
) {
    var used = 0
    var revoked = false
}

private class Item(
    val ref: String, val from: Pair<String, String>, val to: String, val grant: Grant, val pedido: String,
    val lote: Pair<String, String>?, val at: Long = System.currentTimeMillis(),
) {
    var state = "sent"
    var answer: String? = null
    var error: String? = null
    var startedAt = 0L
    var lastOut = 0L
    val out = StringBuilder()
    var tap: ((ByteArray) -> Unit)? = null
    val over get() = state in OVER
}

/** The encargos and permissions each server of this process keeps, by its id. */
private class Book(val srv: Server) {
    val items = ConcurrentHashMap<String, Item>()
    val grants = ConcurrentHashMap<String, Grant>()
}
private val books = ConcurrentHashMap<String, Book>()
private val together = Any()  // one lock for all of them: a server also stops and passes what another holds

/** The servers that hear of [g]: the one that holds it and the origin's, when that is another. */
private fun heard(g: Grant) = listOfNotNull(g.srv, books[g.from.first]?.srv?.takeIf { it !== g.srv })

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun ref(o: Pair<String, String>) = buildJsonObject { put("agentId", o.first); put("sessionId", o.second) }
private fun unb64(t: String): ByteArray =
    if (t.any { it == '+' || it == '/' }) Base64.getDecoder().decode(t) else Base64.getUrlDecoder().decode(t.trimEnd('='))

/** [sig] is [key]'s signature of [msg]: an Ed25519 key (32 bytes) or a P-256 one (X9.63 point or X.509). */
private fun signed(key: String, msg: ByteArray, sig: String): Boolean = runCatching {
    val k = unb64(key)
    val s = unb64(sig)
    if (k.size == 32) return Crypto.verify(k, msg, s)
    val pub = if (k.size == 65 && k[0] == 4.toByte()) p256(k) else KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(k))
    Signature.getInstance(if (s.size == 64) "SHA256withECDSAinP1363Format" else "SHA256withECDSA")
        .run { initVerify(pub); update(msg); verify(s) }
}.getOrDefault(false)

/** A P-256 public key from its uncompressed X9.63 point (0x04 ‖ x ‖ y). */
internal fun p256(point: ByteArray): PublicKey {
    require(point.size == 65 && point[0] == 4.toByte()) { "llave inválida" }
    val spec = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)
    val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
    return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, spec))
}

fun Server.encargos() {
    val book = Book(this).also { books[id] = it }
    val items = book.items
    val grants = book.grants
    val replies = ConcurrentHashMap<String, JsonObject>()  // grant hash → what it answered (a retry gets the same)
    val prefs = ConcurrentHashMap<String, Pair<String, Long>>()  // org ("" without one) → text, at
    val receive = AtomicBoolean(false)

    fun config() = buildJsonObject { put("receive", receive.get()); put("inicio", true); put("nota", true); put("until", null as Long?) }
    fun itemJson(i: Item) = buildJsonObject {
        put("ref", i.ref); put("state", i.state); put("from", ref(i.from)); put("to", ref(i.grant.srv.id to i.to))
        put("grant", i.grant.hash); put("at", i.at); put("answer", i.answer); put("error", i.error)
        i.lote?.let { (lid, titulo) -> put("lote", buildJsonObject { put("id", lid); put("titulo", titulo) }) }
    }
    fun grantJson(g: Grant) = buildJsonObject {
        put("hash", g.hash); put("targets", JsonArray(g.targets.map { JsonPrimitive(it) })); put("exp", g.exp)
        put("max", g.max); put("used", g.used); put("prefs", g.prefs); put("form", g.limits); put("from", ref(g.from))
        put("revoked", g.revoked)
    }
    fun emit(i: Item) = heard(i.grant).forEach { it.broadcast("encargo", itemJson(i)) }
    fun emit(g: Grant) = heard(g).forEach { it.broadcast("encargo.grant", grantJson(g)) }

    /** Ends [i] as [state]; what it was typing into is interrupted when [stop]. */
    fun end(i: Item, state: String, error: String? = null, stop: Boolean = false) {
        if (i.over) return
        val work = i.grant.srv.work
        if (stop && i.state == "working") work.sessions[i.to]?.proc?.takeIf { it.alive }?.input(byteArrayOf(3))
        i.tap?.let { t -> work.sessions[i.to]?.proc?.taps?.remove(t) }
        i.state = state; i.error = error
        emit(i)
    }

    /** What [i] types into its session: the prefs and the note as comment lines, then the pedido. */
    fun typed(i: Item) =
        listOf(i.grant.prefs, i.grant.nota).filter { it.isNotBlank() }.flatMap { it.lines() }.map { "# $it" } + i.pedido.lines()

    fun deliver(i: Item, s: Session) {
        val tap = { b: ByteArray -> synchronized(i) { i.out.append(String(b)); i.lastOut = System.currentTimeMillis() } }
        i.tap = tap
        s.proc.taps += tap
        i.state = "working"; i.startedAt = System.currentTimeMillis()
        if (s.prompt == null) s.prompt = i.pedido
        s.proc.say(typed(i).joinToString("\n") + "\n")
        work.pinned += s.id
        emit(i)
    }

    /** What the session printed for [i], without colours, its own echo and blank ends. */
    fun answer(i: Item): String {
        val typed = typed(i).map { it.trim() }.toMutableList()
        val lines = synchronized(i) { i.out.toString() }.replace(ANSI, "").replace("\r", "").lines()
            .dropWhile { l -> l.isBlank() || l.trim().let { typed.firstOrNull() == it && typed.removeAt(0) == it } }
        return lines.joinToString("\n").trim().takeLast(4_000)
    }

    // Each second: free targets get their pedido, settled ones are answered, late ones expire.
    thread(isDaemon = true, name = "encargos $name") {
        while (true) {
            Thread.sleep(1_000)
            val now = System.currentTimeMillis()
            synchronized(together) {
                for (i in items.values.filter { !it.over && it.grant.srv === this@encargos }) {
                    val s = work.sessions[i.to]
                    when {
                        s == null || !s.proc.alive -> end(i, "failed", "la sesión terminó")
                        i.grant.exp <= now -> end(i, "expired", stop = true)
                        i.state == "sent" -> if (work.live(s.proc) == "waiting") deliver(i, s)
                        now - i.startedAt > i.grant.minutos * 60_000L -> end(i, "expired", stop = true)
                        i.lastOut > 0 && now - i.lastOut > 3_000 && now - i.startedAt > 1_000 -> {
                            i.answer = answer(i); end(i, "answered")
                        }
                    }
                }
            }
        }
    }

    /** The checked permission of [c]: its payload, hash and the pedido it signs. */
    fun permission(c: Call, tipo: String): Triple<JsonObject, String, String> {
        val payload = c.str("payload")
        val texto = c.str("texto")
        val p = runCatching { Json.parseToJsonElement(payload).jsonObject }.getOrNull()
            ?: throw RpcError("bad-params", "el permiso no se puede leer")
        val why = when {
            p["v"]?.jsonPrimitive?.intOrNull != 1 || p.s("tipo") != tipo -> "el permiso no es de $tipo"
            p.s("aud") != id && p.s("aud") != b64u(key.publicKey) -> "el permiso es para otro servidor"
            (p["exp"]?.jsonPrimitive?.longOrNull ?: 0L) <= System.currentTimeMillis() -> "el permiso ya venció"
            p.s("texto") != EncargoApp.textHash(texto) -> "el pedido no es el que se firmó"
            !signed(p.s("key") ?: "", payload.toByteArray(), c.str("sig")) -> "la firma del permiso no es válida"
            else -> null
        }
        if (why != null) throw RpcError("forbidden", why)
        if (!receive.get()) throw RpcError("off", "$name no recibe encargos: prendelos en la ficha del servidor")
        return Triple(p, EncargoApp.textHash(payload), texto)
    }

    /** The permission [p] (hash [h]) from now on, with one encargo per target; the new session if it brings one. */
    fun accept(p: JsonObject, h: String, texto: String, lote: Pair<String, String>?): List<Item> {
        val from = (p["from"] as? JsonObject)?.let { (it.s("agentId") ?: "") to (it.s("sessionId") ?: "") }
            ?: throw RpcError("bad-params", "el permiso no dice de qué sesión viene")
        val targets = (p["targets"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val nueva = p["nueva"] as? JsonObject
        for (t in targets) if (!work.sessions.containsKey(t) && t != nueva?.s("sessionId")) throw RpcError("not-found", "no existe la sesión $t en $name")
        nueva?.let { n ->
            val sid = n.s("sessionId") ?: throw RpcError("bad-params", "falta la sesión nueva")
            if (!work.sessions.containsKey(sid)) work.start(n.s("agente") ?: "claude", localPath(n.s("cwd")), null, sid)
        }
        val limits = p["limits"] as? JsonObject ?: JsonObject(emptyMap())
        val org = (p["person"] as? JsonObject)?.s("org") ?: ""
        val g = Grant(h, from, targets, p["exp"]?.jsonPrimitive?.longOrNull ?: 0L, limits["max"]?.jsonPrimitive?.intOrNull ?: 3,
            limits["minPorEncargo"]?.jsonPrimitive?.intOrNull ?: 10, limits.s("nota") ?: "", prefs[org]?.first ?: "", limits, this)
        val made = targets.map { t -> Item(if (t == nueva?.s("sessionId")) t else b64u(Crypto.randomBytes(9)), from, t, g, texto, lote) }
        // A permission that names none of this server's sessions (the origin's copy) gives nothing here.
        if (made.isEmpty()) return made
        g.used = made.size
        // The origin's server, when it is another, keeps them too.
        for (b in setOfNotNull(book, books[from.first])) { b.grants[h] = g; made.forEach { b.items[it.ref] = it } }
        emit(g)
        made.forEach { emit(it) }
        return made
    }

    on("encargos.list") { c ->
        val only = c.opt("sessionId")
        buildJsonObject {
            put("items", JsonArray(items.values.filter { only == null || it.from.second == only }.sortedBy { it.at }.map { itemJson(it) }))
            put("grants", JsonArray(grants.values.filter { only == null || it.from.second == only }.map { grantJson(it) }))
            put("config", config())
        }
    }
    on("encargos.config") { c ->
        c.params["receive"]?.jsonPrimitive?.booleanOrNull?.let { receive.set(it) }
        config().also { broadcast("encargo.config", it) }
    }
    on("encargos.repartir") { c ->
        synchronized(together) {
            val (p, h, texto) = permission(c, "repartir")
            replies[h] ?: run {
                // Every server of one reparto names it alike: by its origin, time and pedido.
                val lote = p.s("titulo")?.takeIf { p.s("payloadType") != "quick" }?.let { t ->
                    b64u(Crypto.sha256("${p["from"]}|${p["at"]}|${p.s("texto")}".toByteArray()).copyOf(9)) to t
                }
                val made = accept(p, h, texto, lote)
                buildJsonObject { put("lote", lote?.first); put("refs", JsonArray(made.map { JsonPrimitive(it.ref) })) }
                    .also { replies[h] = it }
            }
        }
    }
    on("encargos.desdeCero") { c ->
        synchronized(together) {
            val (p, h, texto) = permission(c, "desdeCero")
            val sid = (p["nueva"] as? JsonObject)?.s("sessionId") ?: throw RpcError("bad-params", "falta la sesión nueva")
            replies[h] ?: items[sid]?.let { buildJsonObject { put("ref", it.ref) } } ?: run {
                accept(p, h, texto, null)
                buildJsonObject { put("ref", sid) }.also { replies[h] = it }
            }
        }
    }
    on("encargos.revocar") { c ->
        synchronized(together) {
            val g = grants[c.str("hash")] ?: throw RpcError("not-found", "no existe ese permiso")
            g.revoked = true
            emit(g)
            items.values.filter { it.grant === g }.forEach { end(it, "revoked", stop = true) }
        }
        JsonObject(emptyMap())
    }
    on("encargos.parar") { c ->
        synchronized(together) {
            val lote = items.values.filter { it.lote?.first == c.str("lote") }
            if (lote.isEmpty()) throw RpcError("not-found", "no existe ese reparto")
            // Its permissions are cut: what was not taken yet is not delivered; what is under way goes on.
            lote.map { it.grant }.distinct().forEach { g -> g.revoked = true; emit(g) }
            lote.filter { it.state == "sent" }.forEach { end(it, "canceled") }
        }
        JsonObject(emptyMap())
    }
    // The answers go to the origin session as comment lines: read, never run.
    on("encargos.pasar") { c ->
        synchronized(together) {
            val lote = items.values.filter { it.lote?.first == c.str("lote") }.sortedBy { it.at }
            val done = lote.filter { it.state == "answered" || it.state == "done" }
            if (done.isEmpty()) throw RpcError("empty", "todavía no respondió nadie")
            val origin = work.sessions[done.first().from.second]?.takeIf { it.proc.alive && done.first().from.first == id }
                ?: throw RpcError("not-found", "la sesión que repartió no está abierta en $name")
            val text = listOf("Respuestas de «${done.first().lote!!.second}»:") + done.flatMap { i ->
                listOf("", "— ${i.grant.srv.work.sessions[i.to]?.let { it.prompt ?: it.proc.cwd.name } ?: i.to}:") + (i.answer ?: "").lines()
            }
            origin.proc.say(text.joinToString("\n") { "# $it" } + "\n")
            done.forEach { it.state = "done"; emit(it) }
        }
        JsonObject(emptyMap())
    }
    on("encargos.fijar") { c ->
        val sid = c.str("sessionId")
        if (c.params["fijada"]?.jsonPrimitive?.booleanOrNull == true) work.pinned += sid else work.pinned -= sid
        JsonObject(emptyMap())
    }
    on("encargos.prefs") { c ->
        val (text, at) = prefs[c.opt("org") ?: ""] ?: ("" to null)
        buildJsonObject { put("text", text); put("at", at) }
    }
    on("encargos.prefs.guardar") { c ->
        val text = c.str("text").trim()
        if (text.length > 1000) throw RpcError("too-long", "las preferencias no pueden pasar de 1000 caracteres")
        val at = System.currentTimeMillis()
        prefs[c.opt("org") ?: ""] = text to at
        buildJsonObject { put("text", text); put("at", at) }
    }

    // What the app does on a session: write to it (an answer too), interrupt it, permit or reject what
    // it asks (typing the first or the last option of its box), rename or archive it.
    on("action") { c ->
        val s = work.sessions[c.str("id")] ?: throw RpcError("not-found", "no existe esa sesión")
        when (c.str("action")) {
            "rename" -> { s.name = c.str("text").trim().ifEmpty { null }; return@on JsonObject(emptyMap()) }
            "archive", "unarchive" -> { s.archived = c.str("action") == "archive"; return@on JsonObject(emptyMap()) }
        }
        if (!s.proc.alive) throw RpcError("gone", "la sesión terminó")
        when (val a = c.str("action")) {
            "send" -> {
                if (c.params["soloEsperando"]?.jsonPrimitive?.booleanOrNull == true && work.live(s.proc) != "waiting")
                    throw RpcError("busy", "la sesión está trabajando")
                s.proc.say(c.str("text") + "\n")
            }
            "interrupt" -> s.proc.input(byteArrayOf(3))
            "permit", "reject" -> {
                val ask = work.asked(s.proc)?.takeIf { it.reason == "permission_prompt" }
                    ?: throw RpcError("not-waiting", "la sesión no espera ningún permiso")
                val n = (if (a == "permit") ask.options.firstOrNull() else ask.options.lastOrNull())
                    ?: throw RpcError("bad-params", "el cuadro del permiso no trae opciones numeradas")
                s.proc.say(n + "\n")
            }
            else -> throw RpcError("bad-params", "acción desconocida: $a")
        }
        JsonObject(emptyMap())
    }
}
