package app.dorberex.protocol

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Un agente instalado en un servidor, de `agents.status`: [id] ("claude", "codex"…), si está
 *  [ready] para abrirse y si acepta un primer pedido ([prompt]). */
data class AgentStatus(
    val id: String,
    val name: String,
    val ready: Boolean,
    val prompt: Boolean,
    val version: String? = null,
)

/** La respuesta a `agent.start`: la referencia a seguir con `agent.started` y la carpeta resuelta. */
data class AgentStarted(val ref: String, val cwd: String)

/** Una respuesta de `agent.started`: la sesión ya creada, o que el agente se cerró antes. */
data class StartProgress(val sessionId: String?, val closed: Boolean)

/** Aviso de que el agente de una sesión tiene una versión más nueva. */
data class AgentUpdateInfo(val version: String?, val latest: String?)

/** Un hijo (subagente) de una sesión: su [type], su [state] ("running", "done", "failed") y
 *  desde cuándo está en ese estado. */
data class Hijo(val type: String, val state: String, val sinceMs: Long? = null)

/** Una línea del panel de hijos: "· tipo marca palabra" y el tiempo. */
data class HijoLine(val type: String, val mark: String, val word: String, val sinceMs: Long?)

object Hijos {
    /** Un hijo que terminó sigue a la vista esta media hora. */
    private const val KEEP_MS = 30 * 60_000L

    data class View(val title: String, val lines: List<HijoLine>)

    /** Los que trabajan, siempre; los terminados, hasta [KEEP_MS] después. null si no queda ninguno. */
    fun view(hijos: List<Hijo>, now: Long): View? {
        val shown = hijos.filter { it.state == "running" || it.sinceMs == null || now - it.sinceMs < KEEP_MS }
            .sortedWith(compareBy<Hijo> { it.state != "running" }.thenByDescending { it.sinceMs ?: 0L })
        if (shown.isEmpty()) return null
        val running = shown.count { it.state == "running" }
        val title = plural(shown.size, "hijo", "hijos") + if (running > 0) " · $running trabajando" else ""
        return View(title, shown.map { h ->
            val (mark, word) = when (h.state) {
                "running" -> "●" to "trabajando"
                "done" -> "✓" to "terminó"
                "failed", "error" -> "✗" to "falló"
                else -> "·" to h.state
            }
            HijoLine(h.type, mark, word, h.sinceMs)
        })
    }

    /** El rótulo hablado del chip. */
    fun spoken(v: View, open: Boolean): String = v.title + if (open) ". Cerrar" else ". Abrir"
}

/** Arrancar un agente en un servidor: el pedido, las respuestas, el seguimiento y los textos. */
object AgentStart {
    /** Cada cuánto se pregunta por el arranque y hasta cuándo. */
    private const val POLL_MS = 2_000L
    private const val LIMIT_MS = 10 * 60_000L
    private const val PROMPT_MAX = 10_000
    private const val TEST_FOLDER = "~/dorberex-hola"

    sealed interface Outcome {
        data class Found(val sessionId: String) : Outcome
        data object Closed : Outcome
        data object Expired : Outcome
    }

    /** El cuerpo de `agent.start`: la carpeta va si se eligió; el pedido, solo si el agente lo acepta. */
    fun params(agent: AgentStatus, cwd: String, prompt: String): JsonObject = buildJsonObject {
        put("agent", agent.id)
        if (cwd.isNotBlank()) put("cwd", cwd.trim())
        if (agent.prompt && prompt.isNotBlank()) put("prompt", prompt.trim())
    }

    /** `agents.status` → `{agents: [{id, name, ready, prompt, version}]}` (o la lista sola). */
    fun parseStatus(reply: JsonElement): List<AgentStatus> {
        val list = (reply as? JsonArray) ?: reply.jsonObject["agents"]?.jsonArray ?: return emptyList()
        return list.map { it.jsonObject }.map { o ->
            val id = o.text("id") ?: throw RpcException("respuesta inválida")
            AgentStatus(
                id = id,
                name = o.text("name") ?: id,
                ready = o.bool("ready") ?: false,
                prompt = o.bool("prompt") ?: false,
                version = o.text("version"),
            )
        }
    }

    /** `agent.start` → `{ref, cwd}`. */
    fun parseStarted(reply: JsonElement): AgentStarted {
        val o = reply.jsonObject
        return AgentStarted(o.text("ref") ?: throw RpcException("respuesta inválida"), o.text("cwd") ?: "~")
    }

    /** `fs.list` → la ruta resuelta y sus carpetas, sin las ocultas y por orden alfabético. */
    fun parseDirs(reply: JsonElement): Pair<String, List<String>> {
        val o = reply.jsonObject
        val dirs = o["entries"]?.jsonArray.orEmpty().map { it.jsonObject }
            .filter { it.text("type") == "dir" }
            .mapNotNull { it.text("name") }
            .filter { !it.startsWith(".") }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
        return (o.text("path") ?: "~") to dirs
    }

    /** `agent.started` → `{sessionId?}` cuando la sesión existe, `{closed: true}` si el agente salió. */
    private fun parseProgress(reply: JsonElement): StartProgress {
        val o = reply as? JsonObject ?: return StartProgress(null, false)
        return StartProgress(o.text("sessionId"), o.bool("closed") == true)
    }

    /**
     * Pregunta `agent.started` por [startedRef] hasta que aparece su sesión: Found en cuanto
     * [known] la reconoce (recargando con [refresh] si todavía no está en la lista), Closed si el
     * agente salió, Expired pasados diez minutos desde [at]. [onTick] marca cada vuelta.
     */
    suspend fun follow(
        startedRef: String,
        call: suspend (JsonObject) -> JsonElement,
        known: (String) -> Boolean,
        refresh: suspend () -> Unit,
        onTick: () -> Unit,
        at: Long,
        now: () -> Long,
    ): Outcome {
        val p = buildJsonObject { put("ref", startedRef) }
        while (true) {
            // Una vuelta que falla (sin conexión, sin respuesta) cuenta como "todavía no".
            val pr = try {
                parseProgress(call(p))
            } catch (e: TimeoutCancellationException) {
                StartProgress(null, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                StartProgress(null, false)
            }
            pr.sessionId?.let { id ->
                if (known(id)) return Outcome.Found(id)
                refresh()
                if (known(id)) return Outcome.Found(id)
            }
            if (pr.closed) return Outcome.Closed
            if (now() - at >= LIMIT_MS) return Outcome.Expired
            onTick()
            delay(POLL_MS)
        }
    }

    /** La misma espera, desde el camino rápido (sin marca de vuelta). */
    suspend fun follow(
        ref: String,
        rpc: suspend (JsonObject) -> JsonElement,
        isStillOpen: (String) -> Boolean,
        refresh: suspend () -> Unit,
        nowMs: Long,
        currentTimeMillis: () -> Long,
    ): Outcome = follow(ref, rpc, isStillOpen, refresh, {}, nowMs, currentTimeMillis)

    /** null si el pedido sirve; si no, por qué. */
    fun promptError(prompt: String): String? =
        if (prompt.length > PROMPT_MAX) "el primer pedido es demasiado largo (hasta $PROMPT_MAX caracteres)" else null

    fun opening(agentName: String, serverName: String): String = "Abriendo $agentName en $serverName…"

    fun label(agentName: String, cwd: String): String = "$agentName · ${folderName(cwd)}"

    /** Lo que se desbloquea al pedir acceso. */
    fun what(agentName: String, serverName: String): String = "abrir $agentName en $serverName"

    fun opened(agentName: String, sessionTitle: String): String = "$agentName abrió «$sessionTitle»"

    /** La carpeta reciente más nueva; sin recientes, la de prueba. */
    fun defaultFolder(recents: List<String>): String = recents.firstOrNull()?.let(::homeShort) ?: TEST_FOLDER

    private val HOME = Regex("^(/home/[^/]+|/Users/[^/]+|/root)(?=/|$)")

    /** La ruta con el home abreviado: /home/u/app → ~/app. */
    fun homeShort(path: String): String = path.trimEnd('/').ifEmpty { "/" }.replace(HOME, "~")

    /** El último tramo de la ruta ("~" para el home, "/" para la raíz). */
    fun folderName(path: String): String {
        val p = homeShort(path)
        return if (p == "~" || p == "/") p else p.substringAfterLast('/')
    }

    fun folderHint(serverName: String): String = "La carpeta es de $serverName: ahí trabaja el agente."

    fun missing(serverName: String): String =
        "$serverName no sabe abrir agentes: actualizá Dorberex en ese servidor."

    fun noneReady(serverName: String): String = "$serverName no tiene ningún agente listo para abrir."

    fun installHint(serverName: String): String =
        "Instalá Claude Code, Codex u otro agente en $serverName y volvé a abrir esta hoja."

    fun noPrompt(agentName: String): String =
        "$agentName no recibe un primer pedido al abrir: escribíselo en la terminal."

    fun promptHint(agentName: String): String = "$agentName arranca con este pedido; después seguís en la terminal."

    fun openingPath(path: String): String = "Abriendo $path…"

    /** La carpeta de arriba; null en la raíz o en el home abreviado. */
    fun parent(path: String): String? {
        val p = path.trimEnd('/')
        if (p.isEmpty() || p == "~" || !p.contains('/')) return null
        return p.substringBeforeLast('/').ifEmpty { "/" }
    }

    fun child(path: String, name: String): String = path.trimEnd('/') + "/" + name
}

/** Si el servidor sabe lanzar agentes, según `org.status` (`launch`, o "launch" en `features`);
 *  null si no lo dice. */
object Launch {
    fun supported(orgStatus: JsonElement): Boolean? {
        val o = orgStatus as? JsonObject ?: return null
        o.bool("launch")?.let { return it }
        return (o["features"] as? JsonArray)?.let { f -> f.any { (it as? JsonPrimitive)?.contentOrNull == "launch" } }
    }
}

/** Errores y reglas de manejo de sesiones y agentes. */
object Manage {
    private val UNKNOWN = Regex("unknown method|method not found", RegexOption.IGNORE_CASE)

    /** El error del servidor dicho para la nota. */
    fun errorText(e: RpcException): String = when {
        e.code == "timeout" -> "el servidor no contestó a tiempo"
        e.code == "forbidden" -> e.message?.takeIf { it.isNotBlank() } ?: "no tenés permiso para eso"
        isUnknownMethod(e) -> "el servidor no conoce este pedido: actualizá Dorberex en ese servidor"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "el servidor no pudo hacerlo"
    }

    /** Un servidor viejo que no tiene el método pedido. */
    fun isUnknownMethod(e: Throwable): Boolean = e is RpcException &&
        (e.code == "unknown_method" || e.code == "-32601" || UNKNOWN.containsMatchIn(e.message.orEmpty()))

    /** null si se puede archivar; si no, por qué: no mientras el agente trabaja o espera un permiso. */
    fun archiveBlocked(agent: String, live: String?): String? = when (live) {
        "working" -> "La sesión está trabajando: interrumpila antes de archivar."
        "permission" -> "La sesión espera un permiso: contestalo antes de archivar."
        else -> null
    }

    fun archivedNote(title: String): String = "Archivaste «$title»"
}

// Lectores de los campos de una respuesta, para el protocolo y el escritorio.
internal fun JsonObject.text(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.num(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
