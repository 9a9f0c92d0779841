/*
 * STAND-IN (stubs/): the hub's organization and its reports, as the stand-in servers answer them
 * (see StandIn.kt); the real hub keeps them, and Google's sign-in can't be had here. One
 * organization, in memory, holds every stand-in server. The first device that asks about it is its
 * owner (it "signs" the history's first entry); any other device that asks waits as a join request.
 * org.view {org?} → {view, memberships, people, devices}; org.invite {org, email} → {secret};
 * org.answer {org, kind: "device" | "invite", who, ok, secret?}; org.enrollToken {org} → {token,
 * expires} (a fresh one each call); org.signIn {idToken}, org.signOut; reportes.enabled,
 * reportes.enviar {texto} → {id}, reportes.comentar {id, texto} (kept in a list, shown on the console).
 */
package app.dorberex.stub

import app.dorberex.protocol.Crypto
import app.dorberex.protocol.b64u
import app.dorberex.protocol.unb64u
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private class Person(val sub: String, val name: String?, var email: String?)
private class Invite(val secret: String, var accepted: Long? = null)
private class Reporte(val id: String, val texto: String, val comentarios: MutableList<String> = mutableListOf())

/** The one organization; all its state is read and changed under its lock. */
private object TheOrg {
    val id = b64u(Crypto.randomBytes(6))
    const val NAME = "Equipo de prueba"
    val servers = CopyOnWriteArrayList<Server>()
    var owner: String? = null
    val born = Instant.now().toString()
    val people = LinkedHashMap<String, Person>()
    /** device → sub, for the devices let in; a device signed in with a member's email is in too. */
    val devices = HashMap<String, String>()
    /** device → the Google email it signed in with (org.signIn). */
    val accounts = HashMap<String, String>()
    /** Devices waiting for an admin, and those an admin turned away. */
    val requests = LinkedHashSet<String>()
    val denied = HashSet<String>()
    val invites = LinkedHashMap<String, Invite>()
    val reportes = mutableListOf<Reporte>()

    fun sub(device: String): String? =
        devices[device] ?: accounts[device]?.let { e -> people.values.find { it.email == e }?.sub }

    fun person(email: String?, name: String? = null) =
        Person(b64u(Crypto.randomBytes(6)), name, email).also { people[it.sub] = it }

    fun check(c: Call) = c.opt("org")?.let { if (it != id) throw RpcError("not-found", "no existe esa organización") }

    /** The caller's sub if it is an admin (the owner), else forbidden. */
    fun admin(c: Call): String {
        check(c)
        return sub(c.peer.device)?.takeIf { it == owner } ?: throw RpcError("forbidden", "solo un admin de la organización puede hacerlo")
    }

    fun view(device: String): JsonObject {
        if (owner == null) owner = person(null, System.getProperty("user.name")).sub.also { devices[device] = it }
        val me = sub(device)
        if (me == null && device !in denied && accounts[device]?.let { invites[it] } == null) requests += device
        val admin = me == owner
        return buildJsonObject {
            put("view", if (me == null) JsonNull else buildJsonObject {
                put("org", id); put("name", NAME); put("sub", me); put("role", if (admin) "owner" else "member")
                put("history", buildJsonArray { add(buildJsonObject { put("kind", "genesis"); put("signedBy", owner); put("at", born) }) })
                put("deviceRequests", buildJsonArray {
                    if (admin) requests.forEach { d ->
                        add(buildJsonObject { put("sub", d); put("device", "dispositivo ${d.take(6)}"); put("email", accounts[d]) })
                    }
                })
                put("invites", buildJsonArray {
                    invites.forEach { (e, i) -> add(buildJsonObject { put("email", e); put("accepted", i.accepted) }) }
                })
                put("servers", buildJsonArray { servers.forEach { s -> add(buildJsonObject { put("agentId", s.id); put("name", s.name) }) } })
            })
            put("memberships", buildJsonArray { add(buildJsonObject { put("org", id); put("name", NAME); put("member", me != null) }) })
            put("people", buildJsonArray {
                if (me != null) people.values.forEach { p -> add(buildJsonObject { put("sub", p.sub); put("name", p.name); put("email", p.email) }) }
            })
            put("devices", (devices.keys + accounts.keys).count { me != null && sub(it) == me }.coerceAtLeast(1))
        }
    }
}

/**
 * The email of a Google ID token. The stand-in cannot check Google's signature (nor reach Google):
 * it takes any well-formed JWT (three base64url parts, header and payload JSON objects) whose
 * payload has an email.
 */
private fun jwtEmail(token: String): String? = runCatching {
    val parts = token.split('.')
    require(parts.size == 3)
    Json.parseToJsonElement(unb64u(parts[0]).decodeToString()).jsonObject
    Json.parseToJsonElement(unb64u(parts[1]).decodeToString()).jsonObject["email"]?.jsonPrimitive?.contentOrNull
}.getOrNull()?.takeIf { '@' in it }

fun Server.org() {
    TheOrg.servers += this
    on("org.view") { c -> synchronized(TheOrg) { TheOrg.check(c); TheOrg.view(c.peer.device) } }
    on("org.invite") { c ->
        synchronized(TheOrg) {
            TheOrg.admin(c)
            val email = c.str("email").trim().lowercase()
            if ('@' !in email) throw RpcError("bad-params", "ese email no es válido")
            if (TheOrg.people.values.any { it.email == email }) throw RpcError("exists", "$email ya es parte de la organización")
            val secret = b64u(Crypto.randomBytes(9))
            TheOrg.invites[email] = Invite(secret)
            buildJsonObject { put("secret", secret) }
        }
    }
    on("org.answer") { c ->
        synchronized(TheOrg) {
            TheOrg.admin(c)
            val who = c.str("who")
            val ok = c.opt("ok") == "true"
            when (c.str("kind")) {
                "device" -> {
                    if (!TheOrg.requests.remove(who)) throw RpcError("not-found", "ese dispositivo no espera entrar")
                    if (ok) TheOrg.devices[who] = TheOrg.person(TheOrg.accounts[who]).sub else TheOrg.denied += who
                }
                "invite" -> {
                    val i = TheOrg.invites[who] ?: throw RpcError("not-found", "no hay una invitación para $who")
                    if (ok) {
                        if (i.accepted == null) throw RpcError("not-ready", "$who todavía no aceptó la invitación")
                        if (c.opt("secret") != i.secret) throw RpcError("forbidden", "el código de la invitación no coincide")
                        TheOrg.person(who)
                    }
                    TheOrg.invites.remove(who)
                }
                else -> throw RpcError("bad-params", "kind: device o invite")
            }
            JsonObject(emptyMap())
        }
    }
    on("org.enrollToken") { c ->
        synchronized(TheOrg) { TheOrg.admin(c) }
        buildJsonObject { put("token", "enr_" + b64u(Crypto.randomBytes(24))); put("expires", System.currentTimeMillis() + 3_600_000L) }
    }
    on("org.signIn") { c ->
        val email = jwtEmail(c.str("idToken")) ?: throw RpcError("bad-token", "el idToken no es un JWT con email")
        synchronized(TheOrg) {
            val d = c.peer.device
            TheOrg.accounts[d] = email
            val me = TheOrg.sub(d)
            // A member's person takes the email; an invited email that signs in has accepted.
            if (me != null) TheOrg.people[me]?.takeIf { it.email == null }?.email = email
            else TheOrg.invites[email]?.takeIf { it.accepted == null }?.accepted = System.currentTimeMillis()
            buildJsonObject { put("email", email); put("member", TheOrg.sub(d) != null) }
        }
    }
    on("org.signOut") { c ->
        synchronized(TheOrg) { TheOrg.accounts.remove(c.peer.device) }
        JsonObject(emptyMap())
    }
    on("reportes.enabled") { buildJsonObject { put("enabled", true) } }
    on("reportes.enviar") { c ->
        val texto = c.str("texto").trim().ifEmpty { throw RpcError("bad-params", "el reporte está vacío") }
        val r = synchronized(TheOrg) { Reporte("R${TheOrg.reportes.size + 1}", texto).also { TheOrg.reportes += it } }
        println("reporte ${r.id} de ${c.peer.device.take(8)}…: $texto")
        buildJsonObject { put("id", r.id) }
    }
    on("reportes.comentar") { c ->
        val texto = c.str("texto").trim().ifEmpty { throw RpcError("bad-params", "el comentario está vacío") }
        synchronized(TheOrg) {
            val r = TheOrg.reportes.find { it.id == c.str("id") } ?: throw RpcError("not-found", "no existe el reporte ${c.str("id")}")
            r.comentarios += texto
        }
        println("reporte ${c.str("id")}, comentario: $texto")
        JsonObject(emptyMap())
    }
}
