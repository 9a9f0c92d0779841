package app.dorberex.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tus preferencias de encargo (un texto que va con cada pedido) en la organización [org], o sin organización. */
data class EncargoPrefs(val org: String?, val text: String, val at: Long? = null)

/**
 * Lee y guarda las preferencias de encargo con [call] (`encargos.prefs` / `encargos.prefs.guardar`,
 * con `org` si hay; la respuesta trae `text` y `at`).
 */
class EncargoPrefsClient(private val call: suspend (String, JsonObject) -> JsonElement) {
    suspend fun ver(org: String?): EncargoPrefs = parse(call("encargos.prefs", params(org, null)), org)

    suspend fun guardar(text: String, org: String?): EncargoPrefs {
        val t = text.trim()
        if (t.length > MAX) throw EncargoException("Las preferencias no pueden pasar de $MAX caracteres.", "too-long")
        return parse(call("encargos.prefs.guardar", params(org, t)), org)
    }

    private fun params(org: String?, text: String?) = buildJsonObject {
        org?.let { put("org", it) }
        text?.let { put("text", it) }
    }

    private fun parse(reply: JsonElement, org: String?): EncargoPrefs {
        val o = reply as? JsonObject
        return EncargoPrefs(org, EncargoJson.str(o?.get("text")) ?: "", EncargoJson.long(o?.get("at")))
    }

    companion object {
        const val MAX = 1000
    }
}
