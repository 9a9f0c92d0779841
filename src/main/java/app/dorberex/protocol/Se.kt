package app.dorberex.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Dónde se guarda la llave del Secure Enclave de este dispositivo (pública + blob). */
interface SeKeys {
    suspend fun load(): SeKey?
    suspend fun save(k: SeKey)
    suspend fun delete()
}

/**
 * El `se unlock`: una sola huella desbloquea varios servidores. Por cada destino:
 * `se.challenge {deviceId, publicKey}` → `{nonce, registered}`; el SE firma, en un solo pedido
 * de Touch ID, el mensaje `dorberex-se-unlock|<deviceId>|<agentId>|<nonce>` de cada uno; y
 * `se.unlock {deviceId, publicKey, nonce, signature, register}` → `{until}` (ms).
 * La llave se crea la primera vez y se registra en el servidor elegido si todavía no la tiene.
 */
class SeFlow(private val bridge: SeBridge, private val keys: SeKeys, private val deviceId: String) {

    /** El resultado por agentId; [agentId] es el servidor elegido, el único donde se registra la llave. */
    suspend fun unlock(targets: List<SeTarget>, agentId: String): Map<String, SeOutcome> {
        val support = bridge.support()
        if (support != SeSupport.Ready) return targets.associate { it.agentId to SeOutcome.Unavailable(support) }
        val key = keys.load() ?: bridge.create().also { keys.save(it) }
        val out = LinkedHashMap<String, SeOutcome>()
        val base = buildJsonObject { put("deviceId", deviceId); put("publicKey", key.publicKey) }

        // Cada destino da su desafío; los que no pueden seguir quedan resueltos acá.
        class Listo(val t: SeTarget, val nonce: String, val register: Boolean)
        val listos = mutableListOf<Listo>()
        for (t in targets) {
            try {
                val r = t.rpc("se.challenge", base).jsonObject
                val nonce = r.text("nonce") ?: throw RpcException("respuesta inválida")
                val registered = (r["registered"] as? JsonPrimitive)?.booleanOrNull ?: false
                if (!registered && t.agentId != agentId) {
                    out[t.agentId] = SeOutcome.Failed("Touch ID no está registrado en ${t.name}", "not-registered")
                } else listos += Listo(t, nonce, !registered)
            } catch (e: RpcException) {
                out[t.agentId] = if (Manage.isUnknownMethod(e)) SeOutcome.Unsupported
                    else SeOutcome.Failed(e.message ?: "no respondió", e.code)
            }
        }
        if (listos.isEmpty()) return out

        val firmas = try {
            val mensajes = listos.map { "dorberex-se-unlock|$deviceId|${it.t.agentId}|${it.nonce}".toByteArray() }
            bridge.sign(key.blob, mensajes, "desbloquear " + listos.joinToString(", ") { it.t.name })
        } catch (e: SeException) {
            // Una llave que el SE ya no reconoce se olvida: la próxima vez se crea otra.
            if (e.invalidKey) keys.delete()
            val r = if (e.canceled) SeOutcome.Canceled else SeOutcome.Failed(e.message ?: "Touch ID falló")
            listos.forEach { out[it.t.agentId] = r }
            return out
        }

        listos.forEachIndexed { i, l ->
            out[l.t.agentId] = try {
                val r = l.t.rpc("se.unlock", JsonObject(base + mapOf(
                    "nonce" to JsonPrimitive(l.nonce),
                    "signature" to JsonPrimitive(firmas[i]),
                    "register" to JsonPrimitive(l.register),
                ))).jsonObject
                val until = (r["until"] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
                    ?: throw RpcException("respuesta inválida")
                SeOutcome.Unlocked(until, l.register)
            } catch (e: RpcException) {
                SeOutcome.Failed(e.message ?: "no respondió", e.code)
            }
        }
        return out
    }

}
