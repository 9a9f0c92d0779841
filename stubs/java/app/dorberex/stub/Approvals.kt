/*
 * STAND-IN (stubs/): the phone that approves a device's elevation on a stand-in server (see
 * StandIn.kt); the real phone app and its push can't be had here. auth.request {what?} →
 * {reqId, code, exp, note, kind: "code"}: the request shows on the stand-in's console, where
 * `si CODE` approves it and `no CODE` denies it (Server.answer, for a test). The device that asked
 * then gets `auth.approved {until}` (elevated for 15 min) or `auth.denied`.
 */
package app.dorberex.stub

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.b64u
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private class Ask(val code: String, val exp: Long, val device: String)

/** Per server: the requests the phone has not answered yet, by code. */
private val asks = ConcurrentHashMap<Server, MutableMap<String, Ask>>()

fun Server.approvals() {
    val mine = asks.getOrPut(this) { ConcurrentHashMap() }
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
    val params = if (ok) buildJsonObject { put("until", System.currentTimeMillis() + 15 * 60_000L) } else JsonObject(emptyMap())
    peers.filter { it.device == a.device }.forEach { it.event(ev, params) }
    return true
}

/** The console as the phone: each line `si CODE` or `no CODE` answers that request on whichever server holds it. */
fun phoneConsole(servers: Collection<Server>) = thread(isDaemon = true, name = "phone") {
    System.`in`.bufferedReader().lineSequence().forEach { line ->
        val (word, code) = line.trim().split(Regex("\\s+")).let { it[0] to it.getOrElse(1) { "" } }
        if (word != "si" && word != "no") return@forEach println("«si CODE» aprueba, «no CODE» rechaza")
        println(if (servers.any { it.answer(code, word == "si") }) "respondido" else "no hay un pedido con el código $code")
    }
}
