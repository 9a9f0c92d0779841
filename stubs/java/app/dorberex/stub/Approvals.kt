/*
 * STAND-IN (stubs/): the phone that approves a device's elevation on a stand-in server (see
 * StandIn.kt); the real phone app and its push can't be had here. auth.request {what?} →
 * {reqId, code, exp, note, kind: "code"}: the request shows on the stand-in's console, where
 * `si CODE` approves it and `no CODE` denies it (Server.answer, for a test). The device that asked
 * then gets `auth.approved {until}` (elevated for 15 min, or for --lock's seconds) or `auth.denied`.
 * With --lock (Server.lock), the methods that drive the server and that the app sends again once
 * approved answer code "locked" to a device that isn't elevated.
 * Touch ID (the Mac's Secure Enclave key, P-256) elevates too, with no phone: se.status →
 * {types, keyType, sePublicKey} (the key this device has registered here); se.challenge
 * {deviceId, publicKey} → {nonce, registered}; se.unlock {deviceId, publicKey, nonce, signature,
 * register} → {until} once the signature over `dorberex-se-unlock|deviceId|serverId|nonce` checks
 * with the registered key (or, with register, the one given: a device's first key, or a new one
 * while the phone's approval lasts). Each nonce serves once, for a minute.
 */
package app.dorberex.stub

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u
import java.security.Signature
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private class Ask(val code: String, val exp: Long, val device: String)

/** A device's Touch ID key: the deviceId it signs as and its public key (X9.63 point, b64u). */
private class SeReg(val deviceId: String, val publicKey: String)

/** Per server: the requests the phone has not answered yet, by code. */
private val asks = ConcurrentHashMap<Server, MutableMap<String, Ask>>()
/** Per server, by device (its channel key): until when it is elevated, its Touch ID key. */
private val grants = ConcurrentHashMap<Server, MutableMap<String, Long>>()
private val seKeys = ConcurrentHashMap<Server, MutableMap<String, SeReg>>()
private val DRIVE = listOf("action", "agent.start", "term.open", "term.input", "proc.signal", "shells.kill", "session.share", "encargos.config")
private val Server.lasts get() = (lock ?: 900) * 1000L

fun Server.approvals() {
    val mine = asks.getOrPut(this) { ConcurrentHashMap() }
    touchId()
    // Wraps the methods installed before it (INSTALL's order).
    val until = grants.getValue(this)
    for (m in DRIVE) methods[m]?.let { h ->
        on(m) { c ->
            if (lock != null && (until[c.peer.device] ?: 0L) < System.currentTimeMillis())
                throw RpcError("locked", "$name pide acceso: aprobalo desde el teléfono")
            h(c)
        }
    }
    on("auth.request") { c ->
        val now = System.currentTimeMillis()
        mine.values.removeIf { it.exp < now }
        val code = generateSequence { (Crypto.randomBytes(4).fold(0L) { a, b -> a * 256 + (b.toInt() and 0xff) } % 1_000_000).toString().padStart(6, '0') }
            .first { it !in mine }
        val ask = Ask(code, now + 120_000L, c.peer.device).also { mine[code] = it }
        val what = c.opt("what")
        println("$name: el dispositivo ${ask.device.take(8)}… pide acceso${what?.let { " para $it" } ?: ""} · código $code: «si $code» o «no $code»")
        buildJsonObject {
            put("reqId", b64u(Crypto.randomBytes(9))); put("code", code); put("exp", ask.exp); put("note", what); put("kind", "code")
        }
    }
}

/** The phone's answer to the request [code]; false if there is none (or it expired). */
fun Server.answer(code: String, ok: Boolean): Boolean {
    val a = asks[this]?.remove(code)?.takeIf { it.exp >= System.currentTimeMillis() } ?: return false
    val ev = if (ok) "auth.approved" else "auth.denied"
    val until = System.currentTimeMillis() + lasts
    if (ok) grants.getOrPut(this) { ConcurrentHashMap() }[a.device] = until
    val params = if (ok) buildJsonObject { put("until", until) } else JsonObject(emptyMap())
    peers.filter { it.device == a.device }.forEach { it.event(ev, params) }
    return true
}

private fun Server.touchId() {
    val until = grants.getOrPut(this) { ConcurrentHashMap() }
    val keys = seKeys.getOrPut(this) { ConcurrentHashMap() }
    val nonces = ConcurrentHashMap<String, Pair<String, Long>>()  // nonce → device, expiry
    on("se.status") { c ->
        val k = keys[c.peer.device]
        buildJsonObject {
            put("types", buildJsonArray { add(JsonPrimitive("code")); add(JsonPrimitive("se")) })
            put("keyType", if (k == null) null else "se"); put("sePublicKey", k?.publicKey)
        }
    }
    on("se.challenge") { c ->
        val now = System.currentTimeMillis()
        nonces.values.removeIf { it.second < now }
        val nonce = b64u(Crypto.randomBytes(32)).also { nonces[it] = c.peer.device to now + 60_000L }
        val k = keys[c.peer.device]
        buildJsonObject { put("nonce", nonce); put("registered", k?.deviceId == c.str("deviceId") && k.publicKey == c.str("publicKey")) }
    }
    on("se.unlock") { c ->
        val now = System.currentTimeMillis()
        val device = c.peer.device
        val (deviceId, pub, nonce) = listOf(c.str("deviceId"), c.str("publicKey"), c.str("nonce"))
        val (who, exp) = nonces.remove(nonce) ?: throw RpcError("stale", "ese desafío ya se usó o no existe: probá de nuevo")
        if (who != device || exp < now) throw RpcError("stale", "el desafío venció: probá de nuevo")
        val k = keys[device]
        val register = c.params["register"]?.jsonPrimitive?.booleanOrNull == true
        if (!register && (k?.deviceId != deviceId || k.publicKey != pub)) throw RpcError("not-registered", "Touch ID no está registrado en $name")
        if (register && k != null && k.publicKey != pub && (until[device] ?: 0L) < now) {
            throw RpcError("needs-uv", "$name tiene otra llave de esta Mac: aprobá desde el iPhone")
        }
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(p256(unb64u(pub))); update("dorberex-se-unlock|$deviceId|$id|$nonce".toByteArray()); verify(unb64u(c.str("signature")))
            }
        }.getOrDefault(false)
        if (!ok) throw RpcError("bad-signature", "la firma de Touch ID no corresponde")
        if (register) keys[device] = SeReg(deviceId, pub)
        val t = now + lasts
        until[device] = t
        buildJsonObject { put("until", t) }
    }
}

/** The console as the phone: each line `si CODE` or `no CODE` answers that request on whichever server holds it. */
fun phoneConsole(servers: Collection<Server>) = thread(isDaemon = true, name = "phone") {
    System.`in`.bufferedReader().lineSequence().forEach { line ->
        val (word, code) = line.trim().split(Regex("\\s+")).let { it[0] to it.getOrElse(1) { "" } }
        if (word != "si" && word != "no") return@forEach println("«si CODE» aprueba, «no CODE» rechaza")
        println(if (servers.any { it.answer(code, word == "si") }) "respondido" else "no hay un pedido con el código $code")
    }
}
