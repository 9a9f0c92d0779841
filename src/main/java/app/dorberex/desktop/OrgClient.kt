package app.dorberex.desktop

import app.dorberex.protocol.OrgException
import app.dorberex.protocol.RpcException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Lo que se le pide a la organización, por [call] (un servidor conectado lo lleva al hub). */
class OrgClient(private val call: suspend (String, JsonObject) -> JsonElement) {
    /** Un token de alta para instalar un servidor en [org]: el token y hasta cuándo vale (ms). */
    suspend fun enrollToken(org: String): Pair<String, Long> {
        val r = try { call("org.enrollToken", buildJsonObject { put("org", org) }) as? JsonObject }
            catch (e: RpcException) { throw OrgException(e.message ?: "el hub no contestó") }
        val token = (r?.get("token") as? JsonPrimitive)?.contentOrNull ?: throw OrgException("el hub no dio un token")
        val expires = (r["expires"] as? JsonPrimitive)?.longOrNull ?: (System.currentTimeMillis() + 3_600_000L)
        return token to expires
    }
}

/** Los reportes de errores e ideas (`reportes.*`). */
class ReportesClient(private val call: suspend (String, JsonObject) -> JsonElement) {
    /** Si hay adónde mandar reportes. */
    suspend fun enabled(): Boolean =
        ((call("reportes.enabled", JsonObject(emptyMap())) as? JsonObject)?.get("enabled") as? JsonPrimitive)?.booleanOrNull == true

    /** Manda un reporte; devuelve su id. */
    suspend fun enviar(texto: String): String =
        ((call("reportes.enviar", buildJsonObject { put("texto", texto) }) as? JsonObject)?.get("id") as? JsonPrimitive)
            ?.contentOrNull ?: throw RpcException("respuesta inválida")

    /** Suma un comentario al reporte [id]. */
    suspend fun comentar(id: String, texto: String): Boolean {
        call("reportes.comentar", buildJsonObject { put("id", id); put("texto", texto) })
        return true
    }
}
