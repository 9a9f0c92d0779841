package app.dorberex.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** "1 sesión", "3 sesiones": el número va incluido. */
fun plural(n: Int, one: String, many: String): String = "$n ${if (n == 1) one else many}"

// ── El cuadro de permiso que el agente dibuja en la terminal ─────────────

private val TOOL = Regex("""needs your permission to use ([\w.:-]+)""", RegexOption.IGNORE_CASE)

/** La herramienta del aviso del hook ("Claude needs your permission to use Bash" → "Bash"). */
private fun tool(prompt: String?): String? = prompt?.let { TOOL.find(it)?.groupValues?.get(1) }

/** Qué quiere hacer, en palabras: "Quiere correr un comando". null si el aviso no lo dice. */
fun permissionHeadline(prompt: String?): String? {
    val t = tool(prompt) ?: return null
    return "Quiere " + when (t) {
        "Bash" -> "correr un comando"
        "Edit", "MultiEdit", "Write", "NotebookEdit" -> "cambiar un archivo"
        "Read" -> "leer un archivo"
        "WebFetch" -> "abrir una página"
        "WebSearch" -> "buscar en la web"
        else -> t.split("__").let { p -> if (p.size >= 3 && p[0] == "mcp") "usar ${p[2]} de ${p[1]}" else "usar $t" }
    }
}

/** Lo que el cuadro muestra, como objeto: "ver el comando". */
fun permissionObject(prompt: String?): String = when (tool(prompt)) {
    "Bash" -> "el comando"
    "Edit", "MultiEdit", "Write", "NotebookEdit" -> "el cambio"
    "Read" -> "el archivo"
    "WebFetch" -> "la dirección"
    "WebSearch" -> "la búsqueda"
    else -> "lo que pide"
}

private val RULE = Regex("""^[─━-]{10,}$""")

/**
 * El cuadro de permiso de la pantalla, con su marco: el que encierra el último "Do you want to",
 * de `╭` a `╰` o, en la forma sin marco, de la raya `───` de arriba hasta la última línea escrita.
 * Sin esa pregunta, el último cuadro `╭`…`╰`. null si no hay.
 */
fun permissionBlock(lines: List<String>): List<String>? {
    fun top(at: Int) = (at downTo 0).firstOrNull { lines[it].trimStart().startsWith("╭") || RULE.matches(lines[it].trim()) }
    val ask = lines.indexOfLast { "Do you want to" in it }
    if (ask >= 0) {
        val t = top(ask) ?: return null
        val end = if (lines[t].trimStart().startsWith("╭"))
            (ask until lines.size).firstOrNull { lines[it].trimStart().startsWith("╰") } ?: lines.lastIndex
        else lines.indexOfLast { it.isNotBlank() }
        return lines.subList(t, end + 1).toList()
    }
    val bottom = lines.indexOfLast { it.trimStart().startsWith("╰") }
    if (bottom < 0) return null
    val t = (bottom downTo 0).firstOrNull { lines[it].trimStart().startsWith("╭") } ?: return null
    return lines.subList(t, bottom + 1).toList()
}

/** Las filas del cuadro sin el marco, sin el margen común y sin filas vacías en los bordes. */
fun unboxed(block: List<String>): List<String> {
    val rows = block.filterNot { l -> l.trim().let { it.startsWith("╭") || it.startsWith("╰") || RULE.matches(it) } }
        .map { l -> l.trimEnd().let { if (it.trimStart().startsWith("│")) it.trimStart().removePrefix("│").removeSuffix("│").trimEnd() else it } }
        .dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
    val margin = rows.filter { it.isNotBlank() }.minOfOrNull { it.length - it.trimStart().length } ?: 0
    return rows.map { if (it.isBlank()) "" else it.drop(margin) }
}

/**
 * Las filas del comando: entre el título del cuadro ("Bash command") y la pregunta
 * "Do you want to" (o la primera opción). Pueden venir filas en blanco. null si no hay ninguna.
 */
fun permissionCommand(block: List<String>): List<String>? {
    val rows = unboxed(block)
    val title = rows.indexOfFirst { it.isNotBlank() }
    if (title < 0) return null
    val end = rows.indexOfFirst { "Do you want to" in it }.takeIf { it > title }
        ?: rows.indexOfFirst { OPTION.containsMatchIn(it) }.takeIf { it > title }
        ?: rows.size
    val cmd = rows.subList(title + 1, end).dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
    if (cmd.isEmpty()) return null
    val margin = cmd.filter { it.isNotBlank() }.minOf { it.length - it.trimStart().length }
    return cmd.map { it.drop(margin) }
}

private val OPTION = Regex("""^\s*[❯>]?\s*(\d)[.)]\s+(.*)$""")

private val GLOSSES: List<Pair<Regex, (MatchResult) -> String>> = listOf(
    Regex("""^Yes(, proceed)?$""") to { _ -> "Sí, solo esta vez" },
    Regex("""^Yes, and don't ask again for (.+?) commands in (.+)$""") to
        { m -> "Sí, y no vuelve a preguntar por los comandos `${m.groupValues[1]}` en ${m.groupValues[2]}" },
    Regex("""^Yes, and don't ask again (for )?this command$""") to { _ -> "Sí, y no vuelve a preguntar por este comando" },
    Regex("""^Yes, and don't ask again (for )?this session$""") to { _ -> "Sí, y no vuelve a preguntar en esta sesión" },
    Regex("""^Yes, allow all edits during this session$""") to { _ -> "Sí, y acepta todos los cambios de archivos en esta sesión" },
    Regex("""^Yes, and don't ask again for (.+)$""") to { m -> "Sí, y no vuelve a preguntar por `${m.groupValues[1]}`" },
    Regex("""^No, and tell (\S+) what to do differently$""") to { m -> "No, y le decís a ${m.groupValues[1]} qué hacer distinto" },
    Regex("""^No$""") to { _ -> "No: no lo hace" },
)

/**
 * La glosa en castellano de cada opción numerada del cuadro, por índice de fila: va en la
 * última fila de la opción (las largas siguen en las filas de abajo). Las que no se conocen, sin glosa.
 */
fun optionGlosses(rows: List<String>): Map<Int, String> {
    val out = mutableMapOf<Int, String>()
    var i = 0
    while (i < rows.size) {
        val m = OPTION.find(rows[i])
        if (m == null) { i++; continue }
        val at = m.groups[1]!!.range.first
        var last = i
        var text = m.groupValues[2].trim()
        while (last + 1 < rows.size && rows[last + 1].isNotBlank() && OPTION.find(rows[last + 1]) == null &&
            rows[last + 1].length - rows[last + 1].trimStart().length > at) {
            last++
            text += " " + rows[last].trim()
        }
        text = text.replace(Regex("""\s*\((esc|shift\+tab)\)$"""), "").trim()
        GLOSSES.firstNotNullOfOrNull { (re, f) -> re.find(text)?.let(f) }?.let { out[last] = it }
        i = last + 1
    }
    return out
}

// ── Turnos de una conversación ───────────────────────────────────────────

object Turns {
    /** Un turno: el pedido de la persona ([ask], null si la charla no empieza con uno) y lo que le sigue. */
    data class Turn<T>(val ask: String?, val items: List<T>)

    /**
     * Agrupa los mensajes en turnos: cada mensaje de "user" sin [kind] (no un resultado de
     * herramienta) y con texto abre uno nuevo.
     */
    fun <T> group(items: List<T>, role: (T) -> String, kind: (T) -> String?, text: (T) -> String): List<Turn<T>> {
        val out = mutableListOf<Turn<T>>()
        var ask: String? = null
        var cur = mutableListOf<T>()
        for (it in items) {
            if (role(it) == "user" && kind(it) == null && text(it).isNotBlank()) {
                if (cur.isNotEmpty()) out += Turn(ask, cur)
                ask = text(it)
                cur = mutableListOf()
            }
            cur += it
        }
        if (cur.isNotEmpty()) out += Turn(ask, cur)
        return out
    }
}

// ── Valores chicos ───────────────────────────────────────────────────────

/** El tamaño que otra pantalla le fijó a la terminal. */
data class PaneSize(val cols: Int, val rows: Int) {
    companion object {
        fun note(cols: Int, rows: Int): String = "Otra pantalla usa esta terminal a ${cols}×$rows: se ve a ese tamaño."
    }
}

/** El borrador de un reporte, guardado entre aperturas. */
@Serializable
data class ReporteDraft(val texto: String = "") {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** null si no hay texto o no se entiende. */
        fun decode(text: String?): ReporteDraft? =
            text?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
    }
}

/** Una fila de la lista de reportes enviados. */
data class ReporteFila(val id: String, val texto: String)
