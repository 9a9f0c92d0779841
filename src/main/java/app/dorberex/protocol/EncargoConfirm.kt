package app.dorberex.protocol

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Una sesión nueva para un encargo «desde cero»: el [agente] (`claude`, `codex`…) que arranca en
 * [cwd] con [texto] como pedido. [agentId]: su servidor en un reparto (null = el del origen).
 */
data class DesdeCeroPlan(
    val agente: String,
    val cwd: String,
    val texto: String,
    val titulo: String? = null,
    val agentId: String? = null,
)

/** El encargo creado ([ref], en `encargos.items`) y el hash del permiso firmado. */
data class DesdeCeroResult(val ref: String, val grant: String)

/** Un reparto enviado: el [lote], los encargos creados por servidor y los servidores que fallaron (con el motivo). */
data class RepartirResult(val lote: String, val refs: Map<String, List<String>>, val fallas: Map<String, String>)

/**
 * Firma y envía los permisos de los encargos con la llave del Secure Enclave (un solo Touch ID por
 * envío). Cada permiso es un JSON canónico (`v`, `tipo`, `device`, `key`, `aud`, `from`, `person`,
 * `limits`, `at`, `exp`, `nonce`, `texto` = SHA-256 del pedido, `targets`…) que viaja tal cual en
 * `payload` junto con su firma `sig`; el hash del permiso es el SHA-256 de ese texto. Métodos:
 * `encargos.desdeCero` y `encargos.repartir` → `{ref}` / `{lote?, refs: [..]}`.
 */
class EncargoConfirm(private val bridge: SeBridge, private val keys: SeKeys, private val deviceId: String) {

    private suspend fun key(): SeKey {
        if (bridge.support() != SeSupport.Ready)
            throw EncargoException("Touch ID no está disponible en esta máquina: no se puede firmar el permiso.", "se-unavailable")
        return keys.load()
            ?: throw EncargoException("Todavía no tenés llave de Touch ID: desbloqueá el servidor con Touch ID y volvé a probar.", "no-key")
    }

    private suspend fun firmar(key: SeKey, payloads: List<String>, reason: String): List<String> = try {
        bridge.sign(key.blob, payloads.map { it.toByteArray() }, reason)
    } catch (e: SeException) {
        throw EncargoException(if (e.canceled) "Cancelaste Touch ID." else (e.message ?: "Touch ID falló."), if (e.canceled) "canceled" else "se")
    }

    private fun payload(
        tipo: String, key: SeKey, aud: String, from: EncargoRef, person: JsonObject, form: EncargoForm,
        at: Long, textHash: String, targets: List<String>, extra: JsonObjectBuilder.() -> Unit = {},
    ): String = buildJsonObject {
        put("v", 1); put("tipo", tipo); put("device", deviceId); put("key", key.publicKey); put("aud", aud)
        put("from", buildJsonObject { put("agentId", from.agentId); put("sessionId", from.sessionId) })
        put("person", person); put("limits", form.json())
        put("at", at); put("exp", at + form.horas * 3_600_000L)
        put("nonce", b64u(Crypto.randomBytes(16)))
        put("texto", textHash)
        put("targets", JsonArray(targets.map { JsonPrimitive(it) }))
        extra()
    }.toString()

    private fun nuevaJson(plan: DesdeCeroPlan, sessionId: String) = buildJsonObject {
        put("sessionId", sessionId); put("agente", plan.agente); put("cwd", plan.cwd)
        plan.titulo?.let { put("titulo", it) }
    }

    /**
     * Crea en el servidor [recipient] una sesión nueva ([withItemId]) según [plan], pedida por la
     * sesión [dir] de ese mismo servidor. [check] compara el texto a firmar con lo mostrado; un error
     * corta antes de Touch ID. [sendAfterCreate]: el servidor manda el pedido cuando la sesión ya arrancó.
     */
    suspend fun desdeCero(
        rpc: suspend (String, JsonObject) -> JsonElement, recipient: String, person: JsonObject, dir: String,
        form: EncargoForm, plan: DesdeCeroPlan, nowMs: Long, reason: String, sendAfterCreate: Boolean,
        check: (String, String) -> String?, withItemId: String,
    ): DesdeCeroResult {
        val hash = EncargoApp.textHash(plan.texto)
        check(plan.texto, hash)?.let { throw EncargoException(it, "verif") }
        val key = key()
        val p = payload("desdeCero", key, recipient, EncargoRef(recipient, dir), person, form, nowMs, hash, listOf(withItemId)) {
            put("nueva", nuevaJson(plan, withItemId))
        }
        val sig = firmar(key, listOf(p), reason).single()
        val reply = rpc("encargos.desdeCero", buildJsonObject {
            put("payload", p); put("sig", sig); put("texto", plan.texto); put("sendAfterCreate", sendAfterCreate)
        })
        val ref = EncargoJson.str((reply as? JsonObject)?.get("ref")) ?: withItemId
        return DesdeCeroResult(ref, EncargoApp.textHash(p))
    }

    /**
     * Reparte [body] a los destinos de [form] (y a una sesión nueva si hay [nueva]): un permiso por
     * servidor de [rpcs], dirigido a su llave ([destEtiquetas]) y firmados todos con un solo Touch ID.
     * Un servidor que falla no frena a los otros; si fallan todos, la excepción lleva el primero.
     */
    suspend fun repartir(
        rpcs: Map<String, suspend (String, JsonObject) -> JsonElement>, from: String, fromPerson: JsonObject,
        incidentId: String, form: EncargoForm, at: Long, resumen: String, destEtiquetas: Map<String, String>,
        body: String, title: String, payloadType: String, nueva: DesdeCeroPlan?, nuevaSessionId: String,
        desdeCeroVerif: (String, String) -> String?,
    ): RepartirResult {
        val hash = EncargoApp.textHash(body)
        if (nueva != null) desdeCeroVerif(body, hash)?.let { throw EncargoException(it, "verif") }
        val key = key()
        val servers = rpcs.keys.toList()
        val payloads = servers.map { id ->
            val aqui = nueva != null && (nueva.agentId ?: from) == id
            val targets = form.destinos.filter { it.agentId == id }.map { it.sessionId } + (if (aqui) listOf(nuevaSessionId) else emptyList())
            payload("repartir", key, destEtiquetas[id] ?: id, EncargoRef(from, incidentId), fromPerson, form, at, hash, targets) {
                put("titulo", title); put("payloadType", payloadType)
                if (aqui) put("nueva", nuevaJson(nueva!!, nuevaSessionId))
            }
        }
        val sigs = firmar(key, payloads, resumen)
        var lote: String? = null
        val refs = LinkedHashMap<String, List<String>>()
        val fallas = LinkedHashMap<String, String>()
        servers.forEachIndexed { i, id ->
            try {
                val r = rpcs.getValue(id)("encargos.repartir", buildJsonObject {
                    put("payload", payloads[i]); put("sig", sigs[i]); put("texto", body)
                }) as? JsonObject
                lote = lote ?: EncargoJson.str(r?.get("lote"))
                refs[id] = EncargoJson.strings(r?.get("refs")) ?: emptyList()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fallas[id] = e.message ?: "falló el envío"
            }
        }
        if (refs.isEmpty() && fallas.isNotEmpty()) fallas.entries.first().let { throw EncargoException(it.value, null, agent = it.key) }
        return RepartirResult(lote ?: incidentId, refs, fallas)
    }
}
