package app.dorberex.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Un puerto que escucha del lado del agente: [addr] y [port], desde cuándo ([since], ISO), si
 * habla HTTP ([web]), la ruta que declara ([path]), el proceso ([name]) y sus [pids].
 */
data class PreviewPort(
    val port: Int,
    val addr: String = "127.0.0.1",
    val since: String? = null,
    val web: Boolean = false,
    val path: String? = null,
    val name: String? = null,
    val pids: List<Int> = emptyList(),
)

object Previews {
    /** `preview.changed`: los puertos nuevos de una sesión. */
    data class Change(val sessionId: String, val ports: List<PreviewPort>)

    /** `{sessionId, ports: [...]}`; null sin sesión. */
    fun parseChanged(data: JsonElement): Change? {
        val o = data as? JsonObject ?: return null
        val id = (o["sessionId"] as? JsonPrimitive)?.contentOrNull ?: return null
        return Change(id, ports(o["ports"]))
    }

    /** Los puertos de una lista `[{port, addr, since, web, path, name, pids}]`; los que no traen puerto se saltan. */
    fun ports(arr: JsonElement?): List<PreviewPort> = (arr as? JsonArray).orEmpty().mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        val port = (o["port"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
        PreviewPort(
            port = port,
            addr = s("addr") ?: "127.0.0.1",
            since = s("since"),
            web = (o["web"] as? JsonPrimitive)?.booleanOrNull ?: false,
            path = s("path")?.takeIf { it.isNotBlank() },
            name = s("name")?.takeIf { it.isNotBlank() },
            pids = (o["pids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.intOrNull },
        )
    }

    /** Uno por puerto (el mismo puerto en IPv4 y en IPv6 es uno), de menor a mayor; se queda el
     *  que dice más (web o con ruta). */
    fun visible(ports: List<PreviewPort>?): List<PreviewPort> = ports.orEmpty()
        .groupBy { it.port }
        .map { (_, same) -> same.maxBy { (if (it.web) 2 else 0) + (if (it.path != null) 1 else 0) } }
        .sortedBy { it.port }

    /** La preview principal: la web que declara ruta, o la web de menor puerto. Sin web, null. */
    fun main(ports: List<PreviewPort>?): PreviewPort? {
        val web = visible(ports).filter { it.web || it.path != null }
        return web.firstOrNull { it.path != null } ?: web.firstOrNull()
    }

    /** Cómo se nombra un puerto: "vite :5173", o ":5173" sin proceso conocido. */
    fun item(p: PreviewPort): String = listOfNotNull(p.name, ":${p.port}").joinToString(" ")

    /** Todos los puertos visibles en una línea; null si no hay ninguno. */
    fun line(ports: List<PreviewPort>?): String? =
        visible(ports).takeIf { it.isNotEmpty() }?.joinToString(" · ") { item(it) }

    fun pids(p: PreviewPort): List<Int> = p.pids
}

/** Textos del túnel local de una preview. */
object PreviewTunnel {
    /** La dirección local que abre el navegador o la vista. */
    fun localUrl(localPort: Int, path: String?): String =
        "http://localhost:$localPort" + (path?.let { if (it.startsWith("/")) it else "/$it" } ?: "/")

    fun openLine(localPort: Int): String = "Abierta en localhost:$localPort"

    /** Por qué se cortó o no abrió una conexión del túnel. */
    fun errorText(code: String?, message: String?): String = when (code) {
        "forbidden" -> "sin permiso para abrir este puerto"
        "refused" -> "nada escucha en ese puerto"
        "timeout" -> "el servidor no contestó"
        "limit" -> "demasiadas conexiones abiertas"
        else -> message?.takeIf { it.isNotBlank() } ?: "se cortó la conexión"
    }
}
